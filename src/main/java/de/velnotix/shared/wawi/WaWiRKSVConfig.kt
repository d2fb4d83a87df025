/*
 * Groups RKSV settings such as API key and encrypted secret, environment, organization and
 * register identifiers, and FON status; every field is optional and null by default.
 */
package de.velnotix.shared.wawi

data class WaWiRKSVConfig(
    val apiKey: String? = null,
    val encryptedApiSecret: String? = null,
    val environment: String? = null,
    val organizationId: String? = null,
    val scuId: String? = null,
    val cashRegisterSerialNumber: String? = null,
    val fonParticipantId: String? = null,
    val fonUserId: String? = null,
    val fonAuthenticated: Boolean? = null
)
