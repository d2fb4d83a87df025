/*
 * Summarizes one booked transfer; bookedAt is plain text, and line and quantity totals are
 * required.
 */
package de.velnotix.shared.wawi

data class MdeTransferSummary(
    val transferId: String,
    val bookedAt: String,
    val fromWarehouse: String,
    val toWarehouse: String,
    val note: String? = null,
    val totalLines: Int,
    val totalQuantity: Int
)
