/*
 * Sends one deposit request and writes the outcome into the caller's state holders, which the
 * screen reads. A failed request only sets the error text, and submitting is cleared in every case
 * so the form can be used again.
 */
package id.aldetec.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/** Posts the deposit that DepositScreenLambda validated; a QRIS one starts its payment polling. */
internal suspend fun submitDeposit(
    api: AldetecApi,
    amountValue: Long,
    method: DepositMethod,
    token: String,
    error: MutableState<String?>,
    message: MutableState<String?>,
    depositId: MutableState<String?>,
    qrCodeUrl: MutableState<String?>,
    paymentUrl: MutableState<String?>,
    pollingDeadline: MutableState<Long?>,
    pollingTimedOut: MutableState<Boolean>,
    proofUrl: MutableState<String>,
    depositStatus: MutableState<String?>,
    amount: MutableState<String>,
    submitting: MutableState<Boolean>,
) {
    try {
        val body = JSONObject().put("amount", amountValue).put("methodId", method.id)
        // Only non-QRIS deposits carry a proof URL; a QRIS one instead gets its QR and payment
        // page from the reply.
        if (!method.isQris) body.put("proofUrl", proofUrl.value)
        val result = api.post("/deposit/create", body, token)
        val data = result.optJSONObject("data") ?: JSONObject()
        error.value = null
        amount.value = ""
        proofUrl.value = ""
        depositStatus.value = data.optString("status")
        if (method.isQris) {
            depositId.value = data.optString("id")
            // takeIf turns a missing or blank URL into null rather than an empty string.
            qrCodeUrl.value = data.optString("qrCodeUrl").takeIf(String::isNotBlank)
            paymentUrl.value = data.optString("paymentUrl").takeIf(String::isNotBlank)
            // Polling may run for 15 × 60 × 1000 = 900000 ms, fifteen minutes from now.
            pollingDeadline.value = System.currentTimeMillis() + 15 * 60 * 1000L
            pollingTimedOut.value = false
            message.value = null
        } else {
            message.value = result.optString("message")
        }
    } catch (e: Exception) {
        error.value = e.message ?: "Deposit gagal dibuat."
    } finally {
        submitting.value = false
    }
}
