package de.velnotix.shared.wawi

/**
 * Matched article with its quantity.
 */
data class MdePackMatchedItemDto(
    val sku: String? = null,
    val name: String? = null,
    val quantity: Int = 0,
)
