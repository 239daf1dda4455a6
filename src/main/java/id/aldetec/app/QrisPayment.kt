package id.aldetec.app

/**
 * Private to this file. Without arguments, both statuses start pending, and either URL may be
 * null.
 */
private data class QrisPayment(
    val invoiceCode: String,
    val qrCodeUrl: String?,
    val paymentPageUrl: String?,
    val amount: Long,
    val status: String = "pending_payment",
    val paymentStatus: String = "pending"
)
