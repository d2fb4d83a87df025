/*
 * Groups remote setting categories with a lock manifest; both default empty.
 */
package de.velnotix.shared.wawi

data class SyncRemoteSettings(
    val categories: List<SyncRemoteCategory> = emptyList(),
    val lockManifest: List<SyncLockManifestEntry> = emptyList()
)
