/*
 * Pairs a required success flag with an optional nested config, plus nullable top-level settings
 * and a message.
 */
package de.velnotix.shared.wawi

data class WaWiFiskalyConfigResponse(
    val success: Boolean,
    val config: WaWiFiskalyConfig? = null,
    val apiKey: String? = null,
    val apiSecret: String? = null,
    val environment: String? = null,
    val organizationId: String? = null,
    val message: String? = null,
)
