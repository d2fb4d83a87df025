/*
 * Request payload carrying an email together with a password string.
 */
package de.velnotix.shared.wawi

data class WaWiResendVerificationRequest(
    val email: String,
    val password: String
)
