/*
 * Holds the result of one sync run; every field is optional, and the count and duration default to
 * 0.
 */
package de.velnotix.shared.wawi

data class SyncHistoryEntry(
    val syncType: String? = null,
    val status: String? = null,
    val itemCount: Int = 0,
    val durationMs: Int = 0,
    val errorMessage: String? = null,
    val createdAt: String? = null
)
