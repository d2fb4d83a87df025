/*
 * Holds a backup listing result: success flag, backup items and total count.
 */
package de.velnotix.shared.wawi

/**
 * Omitted items default to an empty list and total to zero.
 */
data class BackupListResponse(
    val success: Boolean,
    val data: List<BackupItem> = emptyList(),
    val total: Int = 0
)
