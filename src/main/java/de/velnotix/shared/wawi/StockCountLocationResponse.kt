/*
 * Carries one location's articles or an error message; every field has a default value.
 */
package de.velnotix.shared.wawi

data class StockCountLocationResponse(
    val success: Boolean = false,
    val locationCode: String? = null,
    val articles: List<StockCountLocationArticle> = emptyList(),
    val error: String? = null,
)
