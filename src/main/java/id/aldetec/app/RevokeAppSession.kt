/*
 * Revokes the server session for the stored refresh token, then clears the local tokens and PIN
 * data and reports both through the callbacks.
 */
package id.aldetec.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun revokeAppSession(
  api: AldetecApi,
  refreshTokenState: MutableState<String?>,
  gateErrorState: MutableState<String?>,
  tokenState: MutableState<String?>,
  localPinSaltState: MutableState<String?>,
  localPinHashState: MutableState<String?>,
  pinUnlockedState: MutableState<Boolean>,
  onTokenChanged: (String?) -> Unit,
  onAppPinCleared: () -> Unit,
) {
  try {
    api.post(
      "/auth/mobile/session/revoke",
      JSONObject().put("refreshToken", refreshTokenState.value),
    )
  } catch (exception: Exception) {
    // On failure the server message, or a fallback, is shown and the method stops here, so tokens
    // and PIN data stay in place for a retry.
    gateErrorState.value = exception.message ?: "Sesi perangkat belum berhasil diakhiri."
    return
  }

  tokenState.value = null
  localPinSaltState.value = null
  localPinHashState.value = null
  refreshTokenState.value = null
  pinUnlockedState.value = true
  onTokenChanged(null)
  onAppPinCleared()
}
