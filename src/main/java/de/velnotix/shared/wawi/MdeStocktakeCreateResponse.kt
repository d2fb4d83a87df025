/*
 * Result of creating a stocktake: a success flag plus an optional id, line and quantity totals,
 * and an error text.
 */
package de.velnotix.shared.wawi

data class MdeStocktakeCreateResponse(
    val success: Boolean,
    val stocktakeId: String? = null,
    val totalLines: Int? = null,
    val totalQuantity: Int? = null,
    val error: String? = null
)
