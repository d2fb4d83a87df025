/*
 * Names one image with its sha256 text and a size that defaults to zero.
 */
package de.velnotix.shared.wawi

data class BackupImageEntry(
    val name: String,
    val sha256: String,
    val size: Long = 0L,
)
