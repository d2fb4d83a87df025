/*
 * Holds a voucher lookup result: whether the call succeeded, whether a voucher was found, and its
 * amounts.
 */
package de.velnotix.shared.wawi

data class JtlVoucherLookupResponse(
    val success: Boolean = false,
    val found: Boolean = false,
    val voucherId: String? = null,
    val amount: Double? = null,
    val remainingAmount: Double? = null,
    val currency: String? = "EUR",
    val status: String? = null,
    val validUntil: String? = null,
    val error: String? = null
)
