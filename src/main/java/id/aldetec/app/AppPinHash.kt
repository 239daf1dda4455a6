package id.aldetec.app

import androidx.compose.runtime.MutableState
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/** 16 random bytes, Base64, stored beside the local PIN hash. */
fun newLocalPinSalt(): String = Base64.getEncoder().encodeToString(ByteArray(16).also(SecureRandom()::nextBytes))

/** PBKDF2WithHmacSHA256 of the PIN with the salt, Base64. */
fun deriveLocalPinHash(pin: String, salt: String): String {
    val spec = PBEKeySpec(pin.toCharArray(), Base64.getDecoder().decode(salt), 100_000, 256)
    return Base64.getEncoder().encodeToString(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded)
}

/** The same derivation with the stored salt, to compare against the stored hash. */
fun derivePinCandidate(pin: String, saltState: MutableState<String?>): String = deriveLocalPinHash(pin, saltState.value.orEmpty())
