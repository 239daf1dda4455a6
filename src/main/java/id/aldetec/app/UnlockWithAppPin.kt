/*
 * Unlocks the app gate with a PIN. The input goes through derivePinCandidate on
 * Dispatchers.Default and is checked against the stored hash. A match trades the refresh token for
 * new tokens, and a miss counts toward a five-failure lockout. Every change to the failure count
 * or lock time is passed to onAppPinFailureStateChanged, and gateBusyState is reset in finally.
 */
package id.aldetec.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun unlockWithAppPin(
  pin: String,
  api: AldetecApi,
  onAppPinFailureStateChanged: (failures: Int, lockedUntil: Long) -> Unit,
  onTokenChanged: (String?) -> Unit,
  onRefreshTokenChanged: (String?) -> Unit,
  onAppPinCleared: () -> Unit,
  pinLockedUntilState: MutableState<Long>,
  gateErrorState: MutableState<String?>,
  gateBusyState: MutableState<Boolean>,
  localPinSaltState: MutableState<String?>,
  localPinHashState: MutableState<String?>,
  pinFailedAttemptsState: MutableIntState,
  refreshTokenState: MutableState<String?>,
  tokenState: MutableState<String?>,
  pinUnlockedState: MutableState<Boolean>,
) {
  // While a lockout is active the attempt is rejected without touching the busy state or the
  // failure counter.
  if (pinLockedUntilState.value > System.currentTimeMillis()) {
    gateErrorState.value = "Terlalu banyak percobaan. Coba lagi sebentar."
    return
  }
  gateBusyState.value = true
  gateErrorState.value = null
  try {
    val candidate = withContext(Dispatchers.Default) {
      derivePinCandidate(pin, localPinSaltState)
    }
    val candidateBytes = candidate.toByteArray(Charsets.UTF_8)
    val expectedBytes = (localPinHashState.value ?: "").toByteArray(Charsets.UTF_8)
    // Constant-time comparison of the derived PIN hash against the stored one.
    if (MessageDigest.isEqual(candidateBytes, expectedBytes)) {
      val response = api.post(
        "/auth/mobile/session/refresh",
        JSONObject().put("refreshToken", refreshTokenState.value),
      )
      val data = response.optJSONObject("data") ?: JSONObject()
      val nextToken = data.optString("accessToken")
      val nextRefreshToken = data.optString("refreshToken")
      // check throws IllegalStateException if either token is blank. The catch below then shows
      // this message, and the stored tokens stay unchanged.
      check(nextToken.isNotBlank() && nextRefreshToken.isNotBlank()) {
        "Sesi aplikasi tidak dapat diperbarui."
      }

      tokenState.value = nextToken
      refreshTokenState.value = nextRefreshToken
      // A successful unlock resets both the counter and the lockout to zero before reporting them.
      pinFailedAttemptsState.intValue = 0
      pinLockedUntilState.value = 0L
      onAppPinFailureStateChanged(
        pinFailedAttemptsState.intValue,
        pinLockedUntilState.value,
      )
      pinUnlockedState.value = true
      onTokenChanged(nextToken)
      onRefreshTokenChanged(nextRefreshToken)
    } else {
      pinFailedAttemptsState.intValue += 1
      // Five wrong PINs in a row lock the gate for one minute.
      if (pinFailedAttemptsState.intValue >= 5) {
        pinFailedAttemptsState.intValue = 0
        // On the fifth miss the counter goes back to 0 and lockedUntil becomes now plus 60,000 ms,
        // so after the minute the next five attempts count from scratch.
        pinLockedUntilState.value = System.currentTimeMillis() + 60_000
        onAppPinFailureStateChanged(
          pinFailedAttemptsState.intValue,
          pinLockedUntilState.value,
        )
        gateErrorState.value = "Terlalu banyak percobaan. Coba lagi dalam 1 menit."
      } else {
        onAppPinFailureStateChanged(
          pinFailedAttemptsState.intValue,
          pinLockedUntilState.value,
        )
        // Remaining tries are 5 minus the failures, so after two misses this reads 3.
        gateErrorState.value =
          "PIN salah. Sisa percobaan: ${5 - pinFailedAttemptsState.intValue}."
      }
    }
  } catch (exception: Exception) {
    gateErrorState.value = exception.message ?: "Sesi aplikasi gagal dibuka."
    // Only a message containing "kedaluwarsa" wipes the tokens and PIN data the way
    // revokeAppSession does. Other errors leave them in place for a retry.
    if (gateErrorState.value?.contains("kedaluwarsa", ignoreCase = true) == true) {
      tokenState.value = null
      localPinSaltState.value = null
      localPinHashState.value = null
      refreshTokenState.value = null
      pinUnlockedState.value = true
      onTokenChanged(null)
      onAppPinCleared()
    }
  } finally {
    gateBusyState.value = false
  }
}
