package de.velnotix.shared.wawi

/** Response of a supplier order lookup. */
data class SupplierOrderLookupResponse(
    val success: Boolean = false,
    val order: SupplierOrderSummaryDto? = null,
    val error: String? = null,
)
