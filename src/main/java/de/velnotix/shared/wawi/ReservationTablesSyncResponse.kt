/*
 * Holds a sync outcome: a success flag, a synced count and an optional message.
 */
package de.velnotix.shared.wawi

/**
 * An omitted count defaults to zero and an omitted message to null.
 */
data class ReservationTablesSyncResponse(
    val success: Boolean,
    val syncedCount: Int = 0,
    val message: String? = null
)
