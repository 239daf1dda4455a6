/*
 * Starts a profile request in the given scope and returns at once, filling profileState on
 * success.
 */
package id.aldetec.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Fetches the profile with the current token; a failure lands in errorState. */
fun loadProfile(
    scope: CoroutineScope,
    api: AldetecApi,
    tokenState: MutableState<String?>,
    profileState: MutableState<UserProfile?>,
    errorState: MutableState<String?>
) {
    scope.launch {
        try {
            // The token is read when the coroutine runs, not when loadProfile is called. Missing
            // fields become empty text or false, and a missing balance becomes 0.
            val data = api.get("/user/profile", tokenState.value).getJSONObject("data")
            profileState.value = UserProfile(
                username = data.optString("username"),
                email = data.optString("email"),
                balance = data.longValue("balance", 0L),
                level = data.optString("level"),
                id = data.optString("id"),
                phone = data.optString("phone"),
                phoneVerified = data.optBoolean("phoneVerified")
            )
        } catch (e: Exception) {
            errorState.value = e.message ?: "Profil gagal dimuat."
        }
    }
}
