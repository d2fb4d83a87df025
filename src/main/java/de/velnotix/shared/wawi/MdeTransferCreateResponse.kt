/*
 * Outcome of creating a transfer: success flag, optional id, totals and error text.
 */
package de.velnotix.shared.wawi

data class MdeTransferCreateResponse(
    val success: Boolean,
    val transferId: String? = null,
    val totalLines: Int? = null,
    val totalQuantity: Int? = null,
    val error: String? = null
)
