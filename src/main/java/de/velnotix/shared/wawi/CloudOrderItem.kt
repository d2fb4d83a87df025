package de.velnotix.shared.wawi

/**
 * Order Item Model
 */
data class CloudOrderItem(
    val productName: String,
    val quantity: Double,
    val unitPrice: Double,
    val totalPrice: Double,
    val taxRate: Double? = null,
    val courseNumber: Int? = null,
    val notes: String? = null
)
