package de.velnotix.shared.wawi

/**
 * Waiter → Server: Open customer check-in token.
 */
data class CustomerCheckinRequest(
    val customerId: String,
    val cashSessionId: String? = null,
    val deviceId: String? = null
)
