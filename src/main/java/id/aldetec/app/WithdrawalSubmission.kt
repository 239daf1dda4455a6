/*
 * Submits one withdrawal and resets the form on success. WithdrawalSubmission is a suspend
 * function object of type (CoroutineScope) -> Unit, the same shape as a coroutine launch block,
 * built with all the state holders it must update. WithdrawalButtonContent shows the busy state
 * for as long as submitting stays true.
 */
package id.aldetec.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import id.aldetec.app.ui.theme.AldetecColors
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/** Posts the withdrawal that WithdrawalFormContent validated, then has the options reloaded. */
internal class WithdrawalSubmission(
    private val api: AldetecApi,
    private val parsed: Long,
    private val method: WithdrawalMethod,
    private val token: String,
    private val error: MutableState<String?>,
    private val message: MutableState<String?>,
    private val selectedAccount: MutableState<String?>,
    private val amount: MutableState<String>,
    private val refresh: MutableState<Int>,
    private val submitting: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // org.json drops a key whose value is put as null, so JSONObject.NULL is used to send
            // an explicit null account for the top-up method; for other methods a null selection
            // would omit accountId.
            val accountId = if (method.id == "topup-saldo") JSONObject.NULL else selectedAccount.value
            val body = JSONObject().put("methodId", method.id).put("accountId", accountId).put("amount", parsed)
            message.value = api.post("/withdrawal/create", body, token).optString("message")
            error.value = null
            amount.value = ""
            selectedAccount.value = null
            // Bumping refresh restarts TarikTab's LaunchedEffect, which reloads the options and
            // balance.
            refresh.value++
        } catch (e: Exception) {
            error.value = e.message ?: "Pencairan gagal diajukan."
        } finally {
            submitting.value = false
        }
    }
}

/** The submit button's content: a spinner while submitting. */
internal fun WithdrawalButtonContent(submitting: MutableState<Boolean>): @Composable RowScope.() -> Unit = {
    if (submitting.value) {
        CircularProgressIndicator(Modifier.size(18.dp), color = AldetecColors.TextOnPrimary, strokeWidth = 2.dp)
    } else {
        Text("Ajukan pencairan")
    }
}
