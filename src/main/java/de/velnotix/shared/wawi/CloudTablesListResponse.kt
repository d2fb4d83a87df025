/*
 * Pairs a success flag with CloudTable entries, empty by default, and an optional error.
 */
package de.velnotix.shared.wawi

data class CloudTablesListResponse(
    val success: Boolean,
    val tables: List<CloudTable> = emptyList(),
    val error: String? = null
)
