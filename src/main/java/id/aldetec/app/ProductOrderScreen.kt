/*
 * Shows the confirmation card for one product order and collects the last two inputs before
 * payment. The payment method and PIN live in state remembered inside this composable, so they
 * start again at "saldo" and empty whenever it leaves and re-enters composition. The product,
 * account, server id and busy flag come from the caller. Pressing pay hands the chosen method and
 * PIN text to onSubmit, which does the actual request.
 */
package id.aldetec.app

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.aldetec.app.ui.components.AldetecCard
import id.aldetec.app.ui.theme.AldetecColors

/** Order summary, payment method, transaction PIN, and the pay and cancel buttons. */
@Composable
internal fun ProductOrderScreen(
    product: Product,
    category: ServiceCategory?,
    accountId: String,
    accountServerId: String,
    busy: Boolean,
    onClear: () -> Unit,
    onSubmit: (paymentMethod: String, transactionPin: String) -> Unit
) {
    // Holds the method key, not the label: "saldo" or "qris" from the list below is what onSubmit
    // receives.
    var paymentMethod by remember { mutableStateOf("saldo") }
    // Kept as a MutableState object rather than a delegated var because PinField is handed the
    // state itself and writes into it.
    val transactionPin = remember { mutableStateOf("") }
    AldetecCard(Modifier.padding(horizontal = 18.dp)) {
        Text("Ringkasan pesanan", color = AldetecColors.TextPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        category?.let { Text("Kategori: ${it.name}", color = AldetecColors.TextMuted) }
        Text("Produk: ${product.name}", color = AldetecColors.TextPrimary)
        Text("Harga: ${rupiah(product.price)}", color = AldetecColors.TextPrimary)
        // The if is the right operand of +, so account 777 with server 12 reads "Tujuan: 777 (12)"
        // and a blank server gives just "Tujuan: 777".
        Text("Tujuan: $accountId" + if (accountServerId.isBlank()) "" else " ($accountServerId)", color = AldetecColors.TextPrimary)
        listOf("saldo" to "Saldo", "qris" to "QRIS").forEach { (method, label) ->
            Row(
                Modifier.fillMaxWidth().selectable(paymentMethod == method, role = Role.RadioButton) { paymentMethod = method },
                verticalAlignment = Alignment.CenterVertically
            ) {
                RadioButton(paymentMethod == method, { paymentMethod = method })
                Text(label, color = AldetecColors.TextPrimary)
            }
        }
        PinField(transactionPin, "PIN transaksi")
        // Disabled while busy so a second tap cannot send the order again; the cancel button below
        // stays enabled throughout.
        Button({ onSubmit(paymentMethod, transactionPin.value) }, Modifier.fillMaxWidth(), enabled = !busy) {
            if (busy) CircularProgressIndicator(Modifier.size(18.dp), color = AldetecColors.TextOnPrimary, strokeWidth = 2.dp) else Text("Bayar")
        }
        OutlinedButton(onClear, Modifier.fillMaxWidth()) { Text("Batal") }
    }
}
