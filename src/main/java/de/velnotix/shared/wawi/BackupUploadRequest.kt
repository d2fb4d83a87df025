package de.velnotix.shared.wawi

/**
 * Upload-Request for a backup, including the backup metadata.
 */
data class BackupUploadRequest(
    val deviceId: String,
    val deviceName: String? = null,
    val fileName: String,
    val data: String,
    val checksum: String? = null,
    val appVersion: String? = null,
    val metadata: Map<String, Any>? = null
)
