package id.aldetec.app

/**
 * Internal, so visible across this module. Data-class equality compares all four
 * fields.
 */
internal data class DepositMethod(
    val id: String,
    val name: String,
    val details: String,
    val isQris: Boolean
)
