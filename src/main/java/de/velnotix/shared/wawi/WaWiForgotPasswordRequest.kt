/*
 * Request payload with one required email string and no other fields.
 */
package de.velnotix.shared.wawi

data class WaWiForgotPasswordRequest(
    val email: String
)
