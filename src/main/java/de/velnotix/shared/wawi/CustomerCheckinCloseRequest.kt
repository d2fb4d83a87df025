package de.velnotix.shared.wawi

// ─── Customer Check-in DTOs ───────────────────────────────────────────

/**
 * Waiter → Server: Close customer check-in for a cash session.
 */
data class CustomerCheckinCloseRequest(
    val cashSessionId: String
)
