package de.velnotix.shared.wawi

/** Backup-Speicherverbrauch. */
data class BackupUsageResponse(
    val success: Boolean,
    val usedBytes: Long = 0,
    val maxBytes: Long = 0,
    val backupCount: Int = 0,
)
