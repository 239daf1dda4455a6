/*
 * Holds a product with a Long price; description and type default to empty.
 */
package id.aldetec.app

internal data class Product(
    val id: String,
    val name: String,
    val category: String,
    val price: Long,
    val description: String = "",
    val type: String = ""
)
