/*
 * Holds one sync pull reply; every field except success has a default, so missing values become
 * null, false or zero.
 */
package de.velnotix.shared.wawi

data class SyncPullResponse(
    val success: Boolean,
    val syncId: String? = null,
    val serverTime: String? = null,
    val changes: SyncChanges? = null,
    val hasMore: Boolean = false,
    val nextCursor: String? = null,
    val totalCount: Int? = null,
    val totalItems: Int = 0,
    val durationMs: Int = 0,
    val message: String? = null,
    val syncConfig: SyncConfig? = null
)
