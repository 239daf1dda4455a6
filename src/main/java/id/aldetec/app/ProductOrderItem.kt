/*
 * Shows the product order form in a lazy list item and sends the order to /transaction/create on a
 * coroutine. All form and flow state lives in caller-owned MutableState objects reached through
 * delegated properties. A QRIS order fills qrisPayment and its polling deadline, which other items
 * read. Any other method stores the server message, clears the selected product and calls
 * loadProfile. The busy flag blocks overlapping submits and is reset in finally on every outcome.
 */
package id.aldetec.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class ProductOrderItem(
    private val scope: CoroutineScope,
    private val api: AldetecApi,
    busyDelegate: MutableState<Boolean>,
    private val errorDelegate: MutableState<String?>,
    selectedProductDelegate: MutableState<Product?>,
    accountIdDelegate: MutableState<String>,
    accountServerIdDelegate: MutableState<String>,
    private val tokenDelegate: MutableState<String?>,
    qrisPaymentDelegate: MutableState<QrisPayment?>,
    qrisPollingDeadlineDelegate: MutableState<Long?>,
    qrisPollingTimedOutDelegate: MutableState<Boolean>,
    lastPurchaseRefreshKeyDelegate: MutableIntState,
    private val profileDelegate: MutableState<UserProfile?>,
    selectedCategoryInfoDelegate: MutableState<ServiceCategory?>
) {
    private var busy by busyDelegate
    private var error by errorDelegate
    private var selectedProduct by selectedProductDelegate
    private var accountId by accountIdDelegate
    private var accountServerId by accountServerIdDelegate
    private var token by tokenDelegate
    private var qrisPayment by qrisPaymentDelegate
    private var qrisPollingDeadline by qrisPollingDeadlineDelegate
    private var qrisPollingTimedOut by qrisPollingTimedOutDelegate
    private var lastPurchaseRefreshKey by lastPurchaseRefreshKeyDelegate
    private var selectedCategoryInfo by selectedCategoryInfoDelegate

    @Composable
    operator fun LazyItemScope.invoke() {
        ProductOrderScreen(
            product = selectedProduct!!,
            category = selectedCategoryInfo,
            accountId = accountId,
            accountServerId = accountServerId,
            busy = busy,
            onClear = { selectedProduct = null },
            onSubmit = { paymentMethod, transactionPin ->
                if (busy) return@ProductOrderScreen
                busy = true
                scope.launch {
                    // Clearing error first means any value it holds afterwards comes from this
                    // attempt alone.
                    error = null
                    try {
                        // selectedProduct is read again inside the coroutine, and if it was
                        // cleared in the meantime, the !! throws and the catch turns that into the
                        // error text.
                        val product = selectedProduct!!
                        val body = JSONObject()
                            .put("produk", product.id)
                            .put("tujuan", accountId)
                            .put("serverId", accountServerId)
                            .put("harga", product.price)
                            .put("paymentMethod", paymentMethod)
                            .put("transactionPin", transactionPin)
                        val result = api.post("/transaction/create", body, token)
                        // A missing data object becomes an empty one, so the lookups below return
                        // empty strings, and a QRIS order fails the check instead of hitting a
                        // null.
                        val data = result.optJSONObject("data") ?: JSONObject()
                        if (paymentMethod == "qris") {
                            val invoiceCode = data.optString("invoiceCode")
                            check(invoiceCode.isNotBlank()) { "Nomor invoice QRIS tidak diterima." }
                            qrisPayment = QrisPayment(
                                invoiceCode = invoiceCode,
                                qrCodeUrl = data.optString("qrCodeUrl").takeIf(String::isNotBlank),
                                paymentPageUrl = data.optString("paymentPageUrl").takeIf(String::isNotBlank),
                                amount = data.longValue("harga", product.price) + 50L
                            )
                            qrisPollingDeadline = System.currentTimeMillis() + 15 * 60 * 1000L
                            qrisPollingTimedOut = false
                        } else {
                            // error also carries the confirmation text here, taken from the
                            // response message or the default.
                            error = result.optString("message", "Pesanan berhasil dikirim.")
                            // The key is bumped only on a success status, so readers of
                            // lastPurchaseRefreshKey see a change only then.
                            if (data.optString("status") == "success") lastPurchaseRefreshKey++
                            selectedProduct = null
                            loadProfile(scope, api, tokenDelegate, profileDelegate, errorDelegate)
                        }
                    } catch (exception: Exception) {
                        // Every failure lands here, including the check above and the !! above. A
                        // null message falls back to the default text.
                        error = exception.message ?: "Pesanan gagal dibuat."
                    } finally {
                        busy = false
                    }
                }
            }
        )
    }
}
