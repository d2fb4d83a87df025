/*
 * Carries the result of creating a waiter session: its id, pairing token, expiry timestamps as
 * strings, and an optional error.
 */
package de.velnotix.shared.wawi

data class CreateWaiterSessionResponse(
    val success: Boolean,
    val sessionId: String,
    val pairingToken: String,
    val pairingExpiresAt: String,
    val sessionExpiresAt: String,
    val error: String? = null
)
