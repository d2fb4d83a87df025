/*
 * Wraps a required list of BackupImageEntry items that forms an image manifest.
 */
package de.velnotix.shared.wawi

data class BackupImageManifestRequest(
    val images: List<BackupImageEntry>,
)
