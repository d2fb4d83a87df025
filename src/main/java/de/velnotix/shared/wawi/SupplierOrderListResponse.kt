package de.velnotix.shared.wawi

/** Response listing supplier orders. */
data class SupplierOrderListResponse(
    val success: Boolean = false,
    val orders: List<SupplierOrderSummaryDto> = emptyList(),
    val error: String? = null,
)
