/*
 * Outcome of one event: a success flag, an optional event id and an error.
 */
package de.velnotix.shared.wawi

data class LoyaltyEventSyncResult(
    val success: Boolean,
    val posEventId: String? = null,
    val error: String? = null
)
