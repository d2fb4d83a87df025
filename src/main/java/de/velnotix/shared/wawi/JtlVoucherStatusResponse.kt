/*
 * Voucher feature status, where success defaults to true while both flags default to false.
 */
package de.velnotix.shared.wawi

data class JtlVoucherStatusResponse(
    val success: Boolean = true,
    val enabled: Boolean = false,
    val localVouchersDisabled: Boolean = false
)
