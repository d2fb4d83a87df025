/*
 * Result of listing stocktakes: a success flag, summaries that default to an empty list, and an
 * optional error.
 */
package de.velnotix.shared.wawi

data class MdeStocktakeListResponse(
    val success: Boolean,
    val stocktakes: List<MdeStocktakeSummary> = emptyList(),
    val error: String? = null
)
