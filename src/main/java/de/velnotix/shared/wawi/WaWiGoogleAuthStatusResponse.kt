/*
 * Holds a required enabled flag and an optional, nullable client id.
 */
package de.velnotix.shared.wawi

data class WaWiGoogleAuthStatusResponse(
    val enabled: Boolean,
    val clientId: String? = null,
)
