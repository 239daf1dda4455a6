package id.aldetec.app

/**
 * Internal, so visible across this module. Without arguments, both statuses start pending, and either URL may be
 * null.
 */
internal data class QrisPayment(
    val invoiceCode: String,
    val qrCodeUrl: String?,
    val paymentPageUrl: String?,
    val amount: Long,
    val status: String = "pending_payment",
    val paymentStatus: String = "pending"
)
