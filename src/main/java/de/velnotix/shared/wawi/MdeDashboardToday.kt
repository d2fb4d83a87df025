/*
 * Holds three integer tallies for today, each defaulting to zero.
 */
package de.velnotix.shared.wawi

data class MdeDashboardToday(
    val receipts: Int = 0,
    val receiptQuantity: Int = 0,
    val corrections: Int = 0
)
