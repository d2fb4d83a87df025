/*
 * Pairing request that sends a token, with role defaulting to the string waiter.
 */
package de.velnotix.shared.wawi

data class WaiterPairRequest(
    val pairingToken: String,
    val role: String = "waiter"
)
