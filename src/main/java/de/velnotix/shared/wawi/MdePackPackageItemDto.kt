/*
 * Describes one article line inside a package, with optional batch, expiry, location and serials.
 */
package de.velnotix.shared.wawi

/**
 * Defaults give empty articleId and zero quantity.
 */
data class MdePackPackageItemDto(
    val articleId: String = "",
    val sku: String? = null,
    val name: String? = null,
    val quantity: Int = 0,
    val expiryDate: String? = null,
    val batchNumber: String? = null,
    val locationCode: String? = null,
    val serialNumbers: List<String> = emptyList()
)
