/*
 * Bundles one device's pushed changes with optional device details, settings and article reports
 * into one immutable value.
 */
package de.velnotix.shared.wawi

/**
 * Only deviceId and changes are required; remoteSettingsApplied defaults to empty, while the other
 * lists and maps default to null.
 */
data class SyncPushRequest(
    val deviceId: String,
    val syncId: String? = null,
    val changes: SyncPushChanges,
    val deviceName: String? = null,
    val deviceModel: String? = null,
    val lastSyncAt: String? = null,
    val remoteSettingsApplied: List<RemoteSettingsApplied> = emptyList(),
    val currentSettings: Map<String, Map<String, Any>>? = null,
    val articleReceipts: List<String>? = null,
    val articleSyncErrors: List<SyncArticleError>? = null,
    val localArticleCount: Int? = null
)
