/*
 * Summary of one booked receipt; note is the only optional field.
 */
package de.velnotix.shared.wawi

data class MdeReceiptSummary(
    val receiptId: String,
    val bookedAt: String,
    val note: String? = null,
    val totalLines: Int,
    val totalQuantity: Int,
)
