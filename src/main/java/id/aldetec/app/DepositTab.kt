/*
 * Builds the deposit tab: it loads the deposit methods and minimum amount, shows the form, and
 * while a deposit id is set shows its QRIS panel and polls its status. DepositScreenLambda
 * receives the same states that the panel and the poll read, so a deposit id and deadline written
 * there bring up the panel and start polling. The poll stops at success or at the deadline, and
 * the panel can push the deadline on or clear the whole deposit.
 */
package id.aldetec.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import id.aldetec.app.ui.components.AldetecCard
import id.aldetec.app.ui.components.StatusBanner
import id.aldetec.app.ui.components.StatusType

/** The deposit form, and the QRIS payment of a deposit until it succeeds. */
@Composable
internal fun DepositTab(state: AppState) {
    val token = state.token.value.orEmpty()
    val amount = remember { mutableStateOf("") }
    val minimum = remember { mutableStateOf(0L) }
    // Starts true and is lowered in finally, whether or not the methods loaded.
    val loading = remember { mutableStateOf(true) }
    val methods = remember { mutableStateOf(emptyList<DepositMethod>()) }
    val selectedMethod = remember { mutableStateOf<String?>(null) }
    val proofUrl = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val submitting = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    val depositId = remember { mutableStateOf<String?>(null) }
    val qrCodeUrl = remember { mutableStateOf<String?>(null) }
    val paymentUrl = remember { mutableStateOf<String?>(null) }
    val pollingDeadline = remember { mutableStateOf<Long?>(null) }
    val pollingTimedOut = remember { mutableStateOf(false) }
    val depositStatus = remember { mutableStateOf<String?>(null) }

    LaunchedEffect(Unit) {
        try {
            val data = state.api.get("/deposit/methods", token).getJSONObject("data")
            // A minimum that is missing or not numeric falls back to 0.
            minimum.value = data.longValue("minimum", 0L)
            methods.value = data.optJSONArray("methods").objects().map {
                DepositMethod(it.optString("id"), it.optString("name"), it.optString("details"), it.optBoolean("isQris"))
            }
        } catch (e: Exception) {
            error.value = e.message ?: "Metode deposit gagal dimuat."
        } finally {
            loading.value = false
        }
    }
    // Keyed on the id and the deadline, so a new deadline or a cleared id cancels the running
    // poll. With no id the effect ends at once.
    LaunchedEffect(depositId.value, pollingDeadline.value) {
        val id = depositId.value ?: return@LaunchedEffect
        pollUntilDone(pollingDeadline.value, pollingTimedOut) {
            depositStatus.value = state.api.get("/deposit/status/$id", token).getJSONObject("data").optString("status")
            // Only the status "success" stops the poll. Any other value keeps it going until the
            // deadline.
            val success = depositStatus.value == "success"
            if (success) {
                message.value = "Deposit berhasil. Saldo sudah bertambah."
                loadProfile(state.scope, state.api, state.token, state.profile, state.error)
            }
            success
        }
    }

    Column(Modifier.verticalScroll(rememberScrollState()).padding(vertical = 18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        StatusBanner(message.value, StatusType.Success, Modifier.padding(horizontal = 18.dp))
        if (depositId.value != null) {
            QrisPanel(
                "Deposit ${depositId.value}",
                qrCodeUrl.value,
                paymentUrl.value,
                "Status deposit: ${depositStatus.value}",
                pollingTimedOut.value,
                {
                    // Retry moves the deadline 15 minutes (900,000 ms) past now and clears the
                    // timeout, which relaunches the poll.
                    pollingDeadline.value = System.currentTimeMillis() + 15 * 60 * 1000L
                    pollingTimedOut.value = false
                },
                {
                    // Closing clears the panel's states, which hides the panel and ends the poll.
                    // message is left as it was, so a success banner stays shown.
                    depositId.value = null
                    qrCodeUrl.value = null
                    paymentUrl.value = null
                    pollingDeadline.value = null
                    pollingTimedOut.value = false
                    depositStatus.value = null
                }
            )
        }
        AldetecCard(Modifier.padding(horizontal = 18.dp)) {
            DepositScreenLambda(
                state.scope, state.api, token, amount, minimum, loading, methods, selectedMethod, proofUrl, error, submitting,
                message, depositId, qrCodeUrl, paymentUrl, pollingDeadline, pollingTimedOut, depositStatus
            )(this)
        }
    }
}
