package de.velnotix.shared.wawi

/**
 * Response wrapper for pending orders.
 */
data class ScanToOrderPendingOrdersResponse(
    val success: Boolean,
    val orders: List<ScanToOrderIncomingOrder> = emptyList()
)
