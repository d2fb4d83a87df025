package de.velnotix.shared.wawi

/**
 * Every field has a default, so absent values read as null or 0.
 */
data class MdePackFirstItemDto(
    val sku: String? = null,
    val name: String? = null,
    val quantity: Int = 0,
    val storageLocation: String? = null,
    /** Number of distinct storage slots this article occupies. */
    val positionCount: Int = 0,
)
