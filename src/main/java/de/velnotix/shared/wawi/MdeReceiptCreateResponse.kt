/*
 * Result of creating a receipt; only success is required, and every other field defaults to null.
 */
package de.velnotix.shared.wawi

data class MdeReceiptCreateResponse(
    val success: Boolean,
    val receiptId: String? = null,
    val totalLines: Int? = null,
    val totalQuantity: Int? = null,
    val error: String? = null,
)
