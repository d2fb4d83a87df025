/*
 * Describes one storage place for an article; every field is optional.
 */
package de.velnotix.shared.wawi

data class MdeArticleLocation(
    val code: String? = null,
    val name: String? = null,
    val warehouseName: String? = null,
    val quantity: Int? = null
)
