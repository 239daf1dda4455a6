/*
 * Describes a category whose image URL and emoji may be null.
 */
package id.aldetec.app

internal data class ServiceCategory(
    val id: String,
    val name: String,
    val slug: String,
    val imageUrl: String?,
    val emoji: String?,
    val requireSeparateDestination: Boolean
)
