/*
 * Pairs a success flag with a list of stocktake items, empty by default, and an optional error.
 */
package de.velnotix.shared.wawi

data class StocktakeItemListResponse(
    val success: Boolean,
    val items: List<StocktakeItemDto> = emptyList(),
    val error: String? = null
)
