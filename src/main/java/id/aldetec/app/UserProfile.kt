/*
 * Immutable account profile; id, phone and phone verification default to empty or false.
 */
package id.aldetec.app

data class UserProfile(
    val username: String,
    val email: String,
    val balance: Long,
    val level: String,
    val id: String = "",
    val phone: String = "",
    val phoneVerified: Boolean = false
)
