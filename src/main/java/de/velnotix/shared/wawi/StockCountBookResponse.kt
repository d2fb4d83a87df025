/*
 * Defaults to an unsuccessful result with null stock figures and no error text.
 */
package de.velnotix.shared.wawi

data class StockCountBookResponse(
    val success: Boolean = false,
    val newStock: Int? = null,
    val warehouseStock: Int? = null,
    val error: String? = null
)
