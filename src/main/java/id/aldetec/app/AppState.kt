package id.aldetec.app

import android.content.SharedPreferences
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.CoroutineScope

/**
 * The app's state, held by AldetecApp and handed on to its screens. The session part is read back
 * from preferences on start, and the callbacks write it there.
 */
internal class AppState(val api: AldetecApi, private val preferences: SharedPreferences, val scope: CoroutineScope) {
    val token = mutableStateOf(preferences.getString("token", null))
    val refreshToken = mutableStateOf(preferences.getString("refreshToken", null))
    val localPinSalt = mutableStateOf(preferences.getString("pinSalt", null))
    val localPinHash = mutableStateOf(preferences.getString("pinHash", null))
    val pinUnlocked = mutableStateOf(localPinHash.value == null)
    val pinFailedAttempts = mutableIntStateOf(preferences.getInt("pinFailedAttempts", 0))
    val pinLockedUntil = mutableStateOf(preferences.getLong("pinLockedUntil", 0L))
    val gateBusy = mutableStateOf(false)
    val gateError = mutableStateOf<String?>(null)
    val profile = mutableStateOf<UserProfile?>(null)
    val error = mutableStateOf<String?>(null)
    val selectedProduct = mutableStateOf<Product?>(null)

    fun onTokenChanged(value: String?) = preferences.edit().putString("token", value).apply()

    fun onRefreshTokenChanged(value: String?) = preferences.edit().putString("refreshToken", value).apply()

    fun onAppPinConfigured(salt: String, hash: String, refreshToken: String) =
        preferences.edit().putString("pinSalt", salt).putString("pinHash", hash).putString("refreshToken", refreshToken).apply()

    fun onAppPinCleared() = preferences.edit()
        .remove("pinSalt").remove("pinHash").remove("refreshToken").remove("pinFailedAttempts").remove("pinLockedUntil").apply()

    fun onAppPinFailureStateChanged(failures: Int, lockedUntil: Long) =
        preferences.edit().putInt("pinFailedAttempts", failures).putLong("pinLockedUntil", lockedUntil).apply()

    /** A JSON 401 on an authenticated call: the token is dropped and a stored PIN closes the gate. */
    fun onSessionExpired() {
        token.value = null
        onTokenChanged(null)
        if (localPinHash.value != null) pinUnlocked.value = false
    }
}
