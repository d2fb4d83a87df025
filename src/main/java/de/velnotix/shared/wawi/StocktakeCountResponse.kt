/*
 * Reports success, the updated count (default 0) and any unmatched barcodes (default empty).
 */
package de.velnotix.shared.wawi

data class StocktakeCountResponse(
    val success: Boolean,
    val updated: Int = 0,
    val unmatchedBarcodes: List<String> = emptyList(),
    val error: String? = null,
)
