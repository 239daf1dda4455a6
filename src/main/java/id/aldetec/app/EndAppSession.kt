/*
 * Every parameter state is bound to a local delegate, so each assignment writes straight through
 * to the caller's Compose state. Nothing local is touched until the revoke request returns. A
 * failure at that point keeps the whole session and only records an error message.
 */
package id.aldetec.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import org.json.JSONObject

// Revokes the refresh token on the server, then clears the local session and app PIN state.
internal suspend fun endAppSession(
    api: AldetecApi,
    onTokenChanged: (String?) -> Unit,
    onAppPinCleared: () -> Unit,
    refreshTokenState: MutableState<String?>,
    tokenState: MutableState<String?>,
    profileState: MutableState<UserProfile?>,
    localPinSaltState: MutableState<String?>,
    localPinHashState: MutableState<String?>,
    pinUnlockedState: MutableState<Boolean>,
    pinFailedAttemptsState: MutableIntState,
    pinLockedUntilState: MutableState<Long>,
    selectedProductState: MutableState<Product?>,
    errorState: MutableState<String?>
) {
    // Delegated locals read and write the caller's states, not copies.
    var refreshToken by refreshTokenState
    var token by tokenState
    var profile by profileState
    var localPinSalt by localPinSaltState
    var localPinHash by localPinHashState
    var pinUnlocked by pinUnlockedState
    var pinFailedAttempts by pinFailedAttemptsState
    var pinLockedUntil by pinLockedUntilState
    var selectedProduct by selectedProductState
    var error by errorState
    try {
        // With no refresh token the request is skipped and the reset still runs; if the request
        // throws, every reset below is skipped.
        refreshToken?.let { api.post("/auth/mobile/session/revoke", JSONObject().put("refreshToken", it)) }
        token = null
        profile = null
        onTokenChanged(null)
        onAppPinCleared()
        localPinSalt = null
        localPinHash = null
        refreshToken = null
        // PIN gate values go back to unlocked, zero failed attempts and no lockout time.
        pinUnlocked = true
        pinFailedAttempts = 0
        pinLockedUntil = 0L
        selectedProduct = null
    } catch (e: Exception) {
        // The fixed text is used only when the exception carries no message.
        error = e.message ?: "Gagal mengakhiri sesi aplikasi."
    }
}
