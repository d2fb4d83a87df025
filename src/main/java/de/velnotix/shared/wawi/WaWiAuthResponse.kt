package de.velnotix.shared.wawi

/**
 * Authentication response from WaWi API
 */
data class WaWiAuthResponse(
    val success: Boolean,
    val accessToken: String? = null,
    val refreshToken: String? = null,
    val expiresIn: Long? = null,
    val user: WaWiUser? = null,
    val licenses: List<WaWiLicense>? = null,
    val message: String? = null,
    val error: String? = null,
    val code: String? = null,
    val tenants: List<WaWiTenantOption>? = null
)
