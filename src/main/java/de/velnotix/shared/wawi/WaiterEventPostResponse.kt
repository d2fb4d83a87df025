/*
 * Result of posting an event; duplicate defaults to false, and eventId and error to null.
 */
package de.velnotix.shared.wawi

data class WaiterEventPostResponse(
    val success: Boolean,
    val eventId: Long? = null,
    val duplicate: Boolean = false,
    val error: String? = null
)
