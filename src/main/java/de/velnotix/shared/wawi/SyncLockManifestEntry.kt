/*
 * Pairs a category with a lock flag and version, unlocked at version zero by default.
 */
package de.velnotix.shared.wawi

data class SyncLockManifestEntry(
    val category: String,
    val isLocked: Boolean = false,
    val version: Int = 0
)
