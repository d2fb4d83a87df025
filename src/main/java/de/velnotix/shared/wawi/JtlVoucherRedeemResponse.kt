/*
 * Holds the result of a voucher redemption; every field has a default, with success false and
 * currency "EUR" when not given.
 */
package de.velnotix.shared.wawi

data class JtlVoucherRedeemResponse(
    val success: Boolean = false,
    val status: String? = null,
    val voucherId: String? = null,
    val chargeId: String? = null,
    val amount: Double? = null,
    val remainingAmount: Double? = null,
    val currency: String? = "EUR",
    val repeated: Boolean = false,
    val error: String? = null,
    val code: String? = null
)
