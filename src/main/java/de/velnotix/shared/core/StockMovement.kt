package de.velnotix.shared.core

/**
 * A single stock event for an article in a warehouse.
 */
data class StockMovement(
    val id: String,
    val articleId: String,
    val warehouseId: String,
    val type: StockMovementType,
    val quantity: Double,
    val unit: String,
    val timestamp: Long,
    val referenceId: String? = null,
    val note: String? = null,
)
