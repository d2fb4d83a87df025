/*
 * Holds the reply to a sync push as one immutable value, with per-category results, conflicts and
 * counts.
 */
package de.velnotix.shared.wawi

/**
 * Only success is required; every other field defaults to null, an empty list, zero or false.
 */
data class SyncPushResponse(
    val success: Boolean,
    val syncId: String? = null,
    val results: SyncPushResults? = null,
    val conflicts: List<SyncConflict> = emptyList(),
    val totalItems: Int = 0,
    val durationMs: Int = 0,
    val message: String? = null,
    val forceResync: Boolean = false,
    val articleCompletenessStatus: String? = null,
    val settingsSync: SettingsSyncStatus? = null
)
