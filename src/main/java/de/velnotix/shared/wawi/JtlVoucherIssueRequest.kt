/*
 * Carries the data needed to issue a voucher code tied to a sale.
 */
package de.velnotix.shared.wawi

data class JtlVoucherIssueRequest(
    val code: String,
    val amount: Double,
    val saleId: String,
    val itemIndex: Int? = null,
    val deviceId: String? = null,
    val orderNumber: String? = null
)
