package de.velnotix.shared.wawi

/** Aktuelle Image-Liste. */
data class BackupImageManifestResponse(
    val success: Boolean = false,
    val imageCount: Int = 0,
    val images: List<BackupImageEntry> = emptyList()
)
