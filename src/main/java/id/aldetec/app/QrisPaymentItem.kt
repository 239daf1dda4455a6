/*
 * Shows the QRIS payment step inside a lazy list item, reading and writing payment state held in
 * MutableState objects that the caller owns and shares with other items. Restarting pushes the
 * polling deadline 900,000 ms (15 minutes) past now and clears the timed-out flag. Dismissing
 * resets all QRIS state and the selected product, then calls loadProfile.
 */
package id.aldetec.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope

internal class QrisPaymentItem(
    private val scope: CoroutineScope,
    private val api: AldetecApi,
    private val tokenDelegate: MutableState<String?>,
    qrisPaymentDelegate: MutableState<QrisPayment?>,
    qrisPollingTimedOutDelegate: MutableState<Boolean>,
    qrisPollingDeadlineDelegate: MutableState<Long?>,
    selectedProductDelegate: MutableState<Product?>,
    private val profileDelegate: MutableState<UserProfile?>,
    private val errorDelegate: MutableState<String?>
) {
    /**
     * These delegated properties write straight through to the caller's states, so any change here
     * is seen by every other reader of those states.
     */
    private var qrisPayment by qrisPaymentDelegate
    private var qrisPollingTimedOut by qrisPollingTimedOutDelegate
    private var qrisPollingDeadline by qrisPollingDeadlineDelegate
    private var selectedProduct by selectedProductDelegate

    @Composable
    operator fun LazyItemScope.invoke() {
        QrisPaymentScreen(
            payment = qrisPayment!!,
            pollingTimedOut = qrisPollingTimedOut,
            onPollingRestart = {
                qrisPollingDeadline = System.currentTimeMillis() + 15 * 60 * 1000L
                qrisPollingTimedOut = false
            },
            onDismiss = {
                qrisPayment = null
                qrisPollingDeadline = null
                qrisPollingTimedOut = false
                selectedProduct = null
                loadProfile(scope, api, tokenDelegate, profileDelegate, errorDelegate)
            }
        )
    }
}
