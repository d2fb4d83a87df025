package de.velnotix.shared.core

/**
 * Lean article representation.
 */
data class Article(
    val id: String,
    val sku: String,
    val name: String,
    val barcode: String? = null,
    /** Selling price in [currency], optional. */
    val sellingPrice: Money? = null,
    /** ISO 4217 currency of [sellingPrice]. */
    val currency: Currency,
    val stockOnHand: Double = 0.0,
    val unit: String = "Stück",
    val isActive: Boolean = true
)
