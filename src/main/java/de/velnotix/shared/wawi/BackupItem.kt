package de.velnotix.shared.wawi

// ─── Backup ───

/** Backup list item. */
data class BackupItem(
    val id: String,
    val deviceId: String? = null,
    val deviceName: String? = null,
    val fileName: String? = null,
    val fileSizeBytes: Long = 0L,
    val appVersion: String? = null,
    val status: String? = null,
    val imageS3Path: String? = null,
    val imageSizeBytes: Long = 0L,
    val imageCount: Int = 0,
    val createdAt: String? = null
)
