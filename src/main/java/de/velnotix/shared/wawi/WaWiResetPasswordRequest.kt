/*
 * Pairs a reset token with the new password to set.
 */
package de.velnotix.shared.wawi

data class WaWiResetPasswordRequest(
    val token: String,
    val password: String
)
