/*
 * Loads the withdrawal options and renders the payout page. Every piece of form state is
 * remembered here and passed down to WithdrawalFormContent, so the form and the submission it
 * starts write into the same holders this screen reads. The LaunchedEffect keyed on refresh runs
 * the load once on entry and again each time refresh is incremented, replacing methods, accounts,
 * balance and restriction from the server's data object.
 */
package id.aldetec.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.aldetec.app.ui.components.AldetecCard
import id.aldetec.app.ui.components.StatusBanner
import id.aldetec.app.ui.components.StatusType
import id.aldetec.app.ui.theme.AldetecColors

/** The PG balance and the withdrawal form; the options load again whenever refresh changes. */
@Composable
internal fun TarikTab(state: AppState) {
    val token = state.token.value.orEmpty()
    val loading = remember { mutableStateOf(true) }
    val methods = remember { mutableStateOf(emptyList<WithdrawalMethod>()) }
    val accounts = remember { mutableStateOf(emptyList<WithdrawalAccount>()) }
    val selectedMethod = remember { mutableStateOf<String?>(null) }
    val selectedAccount = remember { mutableStateOf<String?>(null) }
    val amount = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val message = remember { mutableStateOf<String?>(null) }
    val submitting = remember { mutableStateOf(false) }
    val restriction = remember { mutableStateOf<String?>(null) }
    val pgBalance = remember { mutableStateOf(0L) }
    val refresh = remember { mutableStateOf(0) }

    // A failed load keeps the previous lists and balance and only sets the error; loading is reset
    // in finally either way.
    LaunchedEffect(refresh.value) {
        loading.value = true
        try {
            val data = state.api.get("/withdrawal/options", token).getJSONObject("data")
            // Missing fee, minimum or maximum values fall back to 0 through the longValue default.
            methods.value = data.optJSONArray("methods").objects().map {
                WithdrawalMethod(
                    it.optString("id"), it.optString("name"), it.longValue("fee", 0L), it.longValue("minimum", 0L),
                    it.longValue("maximum", 0L), it.optString("processTime")
                )
            }
            accounts.value = data.optJSONArray("accounts").objects().map {
                WithdrawalAccount(it.optString("id"), it.optString("methodType"), it.optString("label"))
            }
            pgBalance.value = data.longValue("pgBalance", 0L)
            // stringOrNull keeps restriction null when the server gives none, so no restriction
            // text is stored.
            restriction.value = data.stringOrNull("restriction")
        } catch (e: Exception) {
            error.value = e.message ?: "Opsi pencairan gagal dimuat."
        } finally {
            loading.value = false
        }
    }

    // The chosen method is looked up by id on each recomposition; an id no longer present in a
    // reloaded list yields null.
    val method = methods.value.firstOrNull { it.id == selectedMethod.value }
    Column(Modifier.verticalScroll(rememberScrollState()).padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        AldetecCard {
            Text("Saldo PG", color = AldetecColors.TextMuted, fontSize = 13.sp)
            Text(rupiah(pgBalance.value), color = AldetecColors.TextPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        }
        StatusBanner(restriction.value, StatusType.Warning)
        AldetecCard(padding = 0.dp) {
            // Only accounts whose methodType matches the chosen method's id are offered, and with
            // no method chosen the comparison is against null. The call returns a composable
            // lambda, which the trailing () invokes right here inside the card.
            WithdrawalFormContent(
                method, accounts.value.filter { it.methodType == method?.id }, state.scope, state.api, token, loading, methods,
                selectedMethod, selectedAccount, amount, error, message, submitting, restriction, pgBalance, refresh
            )()
        }
    }
}
