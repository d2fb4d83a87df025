/*
 * Holds one supplier order with its items; only id and status are required, and items defaults to
 * an empty list.
 */
package de.velnotix.shared.wawi

data class SupplierOrderDetailDto(val id: String, val orderNumber: String? = null, val supplierName: String? = null, val status: String, val orderDate: String? = null, val expectedDeliveryDate: String? = null, val itemCount: Int? = null, val openQuantity: Int? = null, val notes: String? = null, val items: List<SupplierOrderItemDto> = emptyList())
