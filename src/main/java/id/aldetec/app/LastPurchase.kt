package id.aldetec.app

/**
 * Private to this file. category is nullable, so a purchase can exist without a ServiceCategory.
 */
private data class LastPurchase(
    val product: Product,
    val category: ServiceCategory?,
    val accountId: String,
    val serverId: String
)
