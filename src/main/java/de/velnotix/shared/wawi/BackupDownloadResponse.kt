/*
 * Carries a required success flag plus an optional download URL and file name.
 */
package de.velnotix.shared.wawi

data class BackupDownloadResponse(
    val success: Boolean,
    val downloadUrl: String? = null,
    val fileName: String? = null,
)
