/*
 * Outcome of a correction request: only success is required, while correction details, error text
 * and new stock values default to null.
 */
package de.velnotix.shared.wawi

data class MdeCorrectionCreateResponse(
    val success: Boolean,
    val correctionId: String? = null,
    val direction: String? = null,
    val reason: String? = null,
    val totalLines: Int? = null,
    val totalQuantity: Int? = null,
    val error: String? = null,
    val newStock: Int? = null,
    val newStockByBarcode: Map<String, Int>? = null,
)
