package de.velnotix.shared.wawi

/** One line to receive in an inbound goods receipt. */
data class SupplierOrderReceiveLine(
    val purchaseOrderItemId: String,
    val quantity: Int,
    val bestBefore: String? = null,
    val batchNumber: String? = null,
    val serialNumbers: List<String>? = null,
    /** Storage-location code in the warehouse. */
    val storageLocationCode: String? = null,
)
