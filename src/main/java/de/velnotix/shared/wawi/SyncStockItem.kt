/*
 * Holds one article's stock counts; only articleId is required, and every count defaults to zero.
 */
package de.velnotix.shared.wawi

/**
 * availableStock is stored as given, not computed here from stock, reservedStock or orderedStock.
 */
data class SyncStockItem(
    val articleId: String,
    val sku: String? = null,
    val stock: Int = 0,
    val minStock: Int = 0,
    val reservedStock: Int = 0,
    val orderedStock: Int = 0,
    val availableStock: Int = 0,
    val updatedAt: String? = null,
)
