/*
 * Reports one chunk of an image backup as partNumber of totalParts, with assembled defaulting to
 * false and the size, count, mode, stored and skipped fields nullable.
 */
package de.velnotix.shared.wawi

data class BackupImageChunkResponse(
    val success: Boolean,
    val partNumber: Int = 0,
    val totalParts: Int = 0,
    val assembled: Boolean = false,
    val imageSizeBytes: Long? = null,
    val imageCount: Int? = null,
    val mode: String? = null,
    val stored: Int? = null,
    val skipped: Int? = null,
)
