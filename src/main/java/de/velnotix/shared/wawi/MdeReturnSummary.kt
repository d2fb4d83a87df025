/*
 * Holds a summary of one return; only the id is non-null, and the other fields are nullable
 * without defaults, so every caller must pass each one explicitly.
 */
package de.velnotix.shared.wawi

data class MdeReturnSummary(
    val id: String,
    val returnNumber: String?,
    val rmaNumber: String?,
    val returnType: String?,
    val status: String?,
    val orderNumber: String?,
    val customerName: String?,
    val customerEmail: String?,
    val createdAt: String?,
)
