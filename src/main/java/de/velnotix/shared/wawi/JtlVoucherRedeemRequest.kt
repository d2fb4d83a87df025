/*
 * Carries a voucher redemption for a sale; only code, amount and saleId are required, the rest
 * default to null.
 */
package de.velnotix.shared.wawi

data class JtlVoucherRedeemRequest(
    val code: String,
    val amount: Double,
    val saleId: String,
    val itemIndex: Int? = null,
    val deviceId: String? = null,
    val orderNumber: String? = null,
    val pin: String? = null
)
