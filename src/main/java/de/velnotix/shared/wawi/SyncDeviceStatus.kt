/*
 * Summarises a device's sync state: last pull and push times, counts defaulting to zero, and
 * history entries defaulting to empty.
 */
package de.velnotix.shared.wawi

data class SyncDeviceStatus(
    val deviceId: String? = null,
    val lastPullAt: String? = null,
    val lastPushAt: String? = null,
    val articleCount: Int = 0,
    val customerCount: Int = 0,
    val posOrderCount: Int = 0,
    val history: List<SyncHistoryEntry> = emptyList()
)
