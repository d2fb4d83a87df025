/*
 * One booked stocktake in a list, with its id, booking time, warehouse, scope, optional note, and
 * line and quantity totals.
 */
package de.velnotix.shared.wawi

data class MdeStocktakeSummary(
    val stocktakeId: String,
    val bookedAt: String,
    val warehouse: String,
    val scope: String,
    val note: String? = null,
    val totalLines: Int,
    val totalQuantity: Int
)
