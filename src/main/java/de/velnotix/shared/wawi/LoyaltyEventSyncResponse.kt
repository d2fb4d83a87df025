/*
 * Holds an overall success flag plus per-event results, which default to an empty list.
 */
package de.velnotix.shared.wawi

data class LoyaltyEventSyncResponse(
    val success: Boolean,
    val results: List<LoyaltyEventSyncResult> = emptyList()
)
