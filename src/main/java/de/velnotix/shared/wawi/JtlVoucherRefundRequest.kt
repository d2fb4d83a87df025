/*
 * Asks to refund voucher use for a sale; itemIndex and amount are optional.
 */
package de.velnotix.shared.wawi

data class JtlVoucherRefundRequest(
    val saleId: String,
    val itemIndex: Int? = null,
    val amount: Double? = null
)
