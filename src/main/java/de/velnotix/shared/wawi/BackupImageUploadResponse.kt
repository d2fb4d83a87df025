package de.velnotix.shared.wawi

/** Response of an image upload. */
data class BackupImageUploadResponse(
    val success: Boolean,
    val imageSizeBytes: Long = 0L,
    val imageCount: Int = 0
)
