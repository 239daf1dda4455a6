/*
 * Immutable withdrawal option with its fee, amount limits and process time text.
 */
package id.aldetec.app

data class WithdrawalMethod(val id: String, val name: String, val fee: Long, val minimum: Long, val maximum: Long, val processTime: String)
