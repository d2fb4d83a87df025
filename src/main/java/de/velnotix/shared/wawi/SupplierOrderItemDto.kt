package de.velnotix.shared.wawi

/**
 * A single line on a supplier (purchase) order.
 */
data class SupplierOrderItemDto(
    val id: String,
    val articleId: String? = null,
    val sku: String? = null,
    val name: String? = null,
    val orderedQuantity: Int,
    val receivedQuantity: Int = 0,
    val openQuantity: Int = 0,
    val unitPrice: Double? = null,
    val mapped: Boolean = false,
)
