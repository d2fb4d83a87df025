/*
 * Groups five nullable string settings, each defaulting to null when omitted.
 */
package de.velnotix.shared.wawi

data class WaWiFiskalyConfig(
    val apiKey: String? = null,
    val encryptedApiSecret: String? = null,
    val environment: String? = null,
    val organizationId: String? = null,
    val bsiCertification: String? = null,
)
