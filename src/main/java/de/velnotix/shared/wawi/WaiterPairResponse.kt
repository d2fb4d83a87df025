/*
 * Pairing outcome, where sessionId, role and error stay null unless set.
 */
package de.velnotix.shared.wawi

data class WaiterPairResponse(
    val success: Boolean,
    val sessionId: String? = null,
    val role: String? = null,
    val error: String? = null
)
