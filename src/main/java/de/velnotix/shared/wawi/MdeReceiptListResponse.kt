/*
 * Result of listing receipts; receipts defaults to an empty list rather than null.
 */
package de.velnotix.shared.wawi

data class MdeReceiptListResponse(
    val success: Boolean,
    val receipts: List<MdeReceiptSummary> = emptyList(),
    val error: String? = null,
)
