package de.velnotix.shared.wawi

/**
 * Request body for exchanging a Google ID token.
 * Google-Login: idToken + optional deviceId, deviceName, client, tenantId.
 */
data class WaWiGoogleTokenRequest(
    val idToken: String,
    val deviceId: String? = null,
    val deviceName: String? = null,
    val client: String? = null,
    val tenantId: String? = null
)
