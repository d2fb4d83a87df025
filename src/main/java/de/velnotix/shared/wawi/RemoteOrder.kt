/*
 * Holds one order as an immutable value that carries its line items as a list.
 */
package de.velnotix.shared.wawi

/**
 * Only id and source must be given; total and openAmount default to 0.0, isPaid to false and items
 * to an empty list.
 */
data class RemoteOrder(
    val id: String,
    val source: String,
    val type: String? = null,
    val orderNumber: String? = null,
    val invoiceNumber: String? = null,
    val customerId: String? = null,
    val customerName: String? = null,
    val customerNumber: String? = null,
    val address: String? = null,
    val total: Double = 0.0,
    val openAmount: Double = 0.0,
    val currency: String? = null,
    val date: String? = null,
    val isPaid: Boolean = false,
    val items: List<RemoteOrderItem> = emptyList()
)
