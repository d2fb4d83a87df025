/*
 * Holds one article record as immutable data with value-based equality and copy.
 */
package de.velnotix.shared.wawi

/**
 * Only id, sku and name are required; the rest default, so stock is 0 and vatRate 19.0.
 */
data class SyncReconcileMissingArticle(
    val id: String,
    val sku: String,
    val ean: String? = null,
    val name: String,
    val sellingPrice: Double = 0.0,
    val vatRate: Double = 19.0,
    val stock: Int = 0,
    val categoryPath: String? = null,
    val brand: String? = null,
    val countryOfOrigin: String? = null,
    val description: String? = null,
    val updatedAt: String? = null
)
