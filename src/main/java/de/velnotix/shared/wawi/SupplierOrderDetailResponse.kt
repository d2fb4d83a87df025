/*
 * Wraps an order lookup result: a success flag, the order when present, or an error text.
 */
package de.velnotix.shared.wawi

data class SupplierOrderDetailResponse(val success: Boolean = false, val order: SupplierOrderDetailDto? = null, val error: String? = null)
