/*
 * Wraps open stocktakes, optional settings and an error text; only success is required.
 */
package de.velnotix.shared.wawi

data class OpenStocktakeListResponse(
    val success: Boolean,
    val stocktakes: List<OpenStocktakeDto> = emptyList(),
    val settings: StocktakeSettingsDto? = null,
    val error: String? = null
)
