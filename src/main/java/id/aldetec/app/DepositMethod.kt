package id.aldetec.app

/**
 * Private at top level, so only this file can use it. Data-class equality compares all four
 * fields.
 */
private data class DepositMethod(
    val id: String,
    val name: String,
    val details: String,
    val isQris: Boolean
)
