/*
 * Lists transfer summaries with a success flag; transfers defaults to an empty list.
 */
package de.velnotix.shared.wawi

data class MdeTransferListResponse(
    val success: Boolean,
    val transfers: List<MdeTransferSummary> = emptyList(),
    val error: String? = null
)
