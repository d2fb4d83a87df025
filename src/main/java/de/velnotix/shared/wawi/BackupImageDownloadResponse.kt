/*
 * Gives an image backup's optional download URL with size and image count, both defaulting to
 * zero.
 */
package de.velnotix.shared.wawi

data class BackupImageDownloadResponse(
    val success: Boolean,
    val downloadUrl: String? = null,
    val imageSizeBytes: Long = 0L,
    val imageCount: Int = 0,
)
