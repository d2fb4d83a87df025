package de.velnotix.shared.wawi

/** Body for receiving goods against a supplier order. */
data class SupplierOrderReceiveRequest(
    val warehouseId: String? = null,
    val deliveryNoteNumber: String? = null,
    val lines: List<SupplierOrderReceiveLine>,
)
