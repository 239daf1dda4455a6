package id.aldetec.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * Runs check every few seconds until it answers true; a passed deadline sets timedOut instead. A
 * failed check is tried again on the next round.
 */
internal suspend fun pollUntilDone(deadline: Long?, timedOut: MutableState<Boolean>, check: suspend () -> Boolean) {
    while (deadline != null) {
        if (System.currentTimeMillis() > deadline) {
            timedOut.value = true
            return
        }
        delay(3_000)
        if (runCatching { check() }.getOrDefault(false)) return
    }
}
