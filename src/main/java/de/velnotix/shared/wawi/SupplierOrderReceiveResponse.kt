package de.velnotix.shared.wawi

/** Response of the inbound goods receipt call. */
data class SupplierOrderReceiveResponse(
    val success: Boolean = false,
    val goodsReceiptId: String? = null,
    val linesBooked: Int? = null,
    val error: String? = null,
)
