package id.aldetec.app

/**
 * Internal, so visible across this module. category is nullable, so a purchase can exist without a ServiceCategory.
 */
internal data class LastPurchase(
    val product: Product,
    val category: ServiceCategory?,
    val accountId: String,
    val serverId: String
)
