/*
 * Reports success plus optional tokens, expiresIn and message, each null by default.
 */
package de.velnotix.shared.wawi

data class WaWiRefreshTokenResponse(
    val success: Boolean,
    val accessToken: String? = null,
    val refreshToken: String? = null,
    val expiresIn: Long? = null,
    val message: String? = null
)
