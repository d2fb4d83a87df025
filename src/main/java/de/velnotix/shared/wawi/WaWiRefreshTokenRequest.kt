/*
 * Carries a required refresh token and an optional client value.
 */
package de.velnotix.shared.wawi

data class WaWiRefreshTokenRequest(
    val refreshToken: String,
    val client: String? = null
)
