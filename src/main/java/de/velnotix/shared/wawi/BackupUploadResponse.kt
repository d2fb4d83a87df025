package de.velnotix.shared.wawi

/** Antwort auf Backup-Upload. */
data class BackupUploadResponse(
    val success: Boolean,
    val id: String? = null,
    val s3Url: String? = null,
    val fileSizeBytes: Long = 0,
    val message: String? = null,
)
