/*
 * Turns debugging on or off, with expiry, log level and tag filter defaulting to null.
 */
package de.velnotix.shared.wawi

data class RemoteDebugConfigPayload(
    val enabled: Boolean,
    val expiresAt: String? = null,
    val logLevel: String? = null,
    val tagFilter: String? = null,
)
