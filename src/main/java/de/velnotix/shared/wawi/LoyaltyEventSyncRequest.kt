package de.velnotix.shared.wawi

/**
 * Request für Event-Batch-Sync.
 */
data class LoyaltyEventSyncRequest(
    val events: List<LoyaltyEventSyncItem>,
    val deviceId: String? = null,
)
