/*
 * Renders the QRIS payment card. QrisPaymentScreen only turns a QrisPayment into the title and
 * status lines and forwards the URLs, timeout flag and callbacks to QrisPanel, which draws the
 * card. The polling itself happens elsewhere and reaches this code only through pollingTimedOut
 * and the restart callback.
 */
package id.aldetec.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import id.aldetec.app.ui.components.AldetecCard
import id.aldetec.app.ui.theme.AldetecColors

/** The QRIS step of an order: invoice, amount and the shared QRIS panel. */
@Composable
internal fun QrisPaymentScreen(payment: QrisPayment, pollingTimedOut: Boolean, onPollingRestart: () -> Unit, onDismiss: () -> Unit) {
    QrisPanel(
        "Invoice ${payment.invoiceCode} · ${rupiah(payment.amount)}",
        payment.qrCodeUrl,
        payment.paymentPageUrl,
        "Status pembayaran: ${payment.paymentStatus}",
        pollingTimedOut,
        onPollingRestart,
        onDismiss
    )
}

/** QR image, payment page button, status, polling restart after a timeout, and close. */
@Composable
internal fun QrisPanel(
    title: String,
    qrCodeUrl: String?,
    pageUrl: String?,
    status: String,
    pollingTimedOut: Boolean,
    onPollingRestart: () -> Unit,
    onDismiss: () -> Unit
) {
    // Read during composition because a CompositionLocal cannot be read inside the non-composable
    // click lambda that opens the page.
    val uriHandler = LocalUriHandler.current
    AldetecCard(Modifier.padding(horizontal = 18.dp)) {
        Text("Pembayaran QRIS", color = AldetecColors.TextPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        Text(title, color = AldetecColors.TextPrimary)
        // A null QR URL or page URL simply omits that element, so a payment without them shows
        // only the texts and buttons.
        qrCodeUrl?.let { AsyncImage(model = it, contentDescription = "Kode QRIS", modifier = Modifier.size(220.dp)) }
        pageUrl?.let { Button({ uriHandler.openUri(it) }, Modifier.fillMaxWidth()) { Text("Buka halaman pembayaran") } }
        Text(status, color = AldetecColors.TextMuted)
        // The warning and restart button appear only after the caller flags a timeout; restarting
        // is left entirely to onPollingRestart.
        if (pollingTimedOut) {
            Text("Batas waktu pengecekan habis. Cek lagi bila sudah membayar.", color = AldetecColors.Warning)
            Button(onPollingRestart, Modifier.fillMaxWidth()) { Text("Cek status lagi") }
        }
        OutlinedButton(onDismiss, Modifier.fillMaxWidth()) { Text("Tutup") }
    }
}
