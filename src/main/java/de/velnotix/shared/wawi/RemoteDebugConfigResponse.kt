/*
 * Adds success and error to the debug settings, with enabled defaulting to false and the other
 * texts to null.
 */
package de.velnotix.shared.wawi

data class RemoteDebugConfigResponse(
    val success: Boolean,
    val enabled: Boolean = false,
    val expiresAt: String? = null,
    val logLevel: String? = null,
    val tagFilter: String? = null,
    val error: String? = null,
)
