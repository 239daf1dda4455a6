/*
 * Registers a PIN with the server using the current access token, then commits the returned tokens
 * plus a locally derived salt and hash to caller-owned state and callbacks. gateBusy is set for
 * the whole call and cleared in finally, and gateError is reset first. A server error or a missing
 * token stops the call before any PIN or token state is written.
 */
package id.aldetec.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Sets up the app PIN on the server, then stores the local PIN salt/hash and the new session tokens.
internal suspend fun setupAppPin(
    api: AldetecApi,
    pin: String,
    onAppPinConfigured: (String, String, String) -> Unit,
    onTokenChanged: (String?) -> Unit,
    gateBusyState: MutableState<Boolean>,
    gateErrorState: MutableState<String?>,
    tokenState: MutableState<String?>,
    localPinSaltState: MutableState<String?>,
    localPinHashState: MutableState<String?>,
    refreshTokenState: MutableState<String?>,
    pinFailedAttemptsState: MutableIntState,
    pinLockedUntilState: MutableState<Long>,
    pinUnlockedState: MutableState<Boolean>
) {
    var gateBusy by gateBusyState
    var gateError by gateErrorState
    var token by tokenState
    var localPinSalt by localPinSaltState
    var localPinHash by localPinHashState
    var refreshToken by refreshTokenState
    var pinFailedAttempts by pinFailedAttemptsState
    var pinLockedUntil by pinLockedUntilState
    var pinUnlocked by pinUnlockedState
    gateBusy = true
    gateError = null
    try {
        val response = api.post("/auth/mobile/session/setup", JSONObject().put("pin", pin), token)
        // A missing data object becomes empty, so optString returns "" and the check fails instead
        // of throwing a JSON error.
        val data = response.optJSONObject("data") ?: JSONObject()
        val serverAccessToken = data.optString("accessToken")
        val serverRefreshToken = data.optString("refreshToken")
        // check throws IllegalStateException with this message, which the catch turns into
        // gateError.
        check(serverAccessToken.isNotBlank() && serverRefreshToken.isNotBlank()) { "Sesi aman tidak diterima dari server." }
        val salt = newLocalPinSalt()
        // Hashing runs on Dispatchers.Default, keeping the caller's dispatcher free during the
        // derivation.
        val localHash = withContext(Dispatchers.Default) { deriveLocalPinHash(pin, salt) }
        localPinSalt = salt
        localPinHash = localHash
        refreshToken = serverRefreshToken
        // Salt, hash and refresh token reach the callback before the new access token is published
        // and the gate unlocks.
        onAppPinConfigured(salt, localHash, serverRefreshToken)
        token = serverAccessToken
        pinFailedAttempts = 0
        pinLockedUntil = 0L
        onTokenChanged(serverAccessToken)
        pinUnlocked = true
    } catch (e: Exception) {
        gateError = e.message ?: "PIN aplikasi gagal diatur."
        // A case-insensitive match on the message drops the rejected access token.
        if (gateError?.contains("Token invalid", true) == true) {
            token = null
            onTokenChanged(null)
        }
    } finally {
        gateBusy = false
    }
}
