/*
 * Immutable saved withdrawal destination with its id, method type and display label.
 */
package id.aldetec.app

data class WithdrawalAccount(val id: String, val methodType: String, val label: String)
