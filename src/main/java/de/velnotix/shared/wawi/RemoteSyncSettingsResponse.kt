/*
 * Response whose defaults make an empty payload read as unsuccessful, with no settings or debug
 * config.
 */
package de.velnotix.shared.wawi

data class RemoteSyncSettingsResponse(
    val success: Boolean = false,
    val message: String? = null,
    val settings: RemoteSyncSettings? = null,
    val debugConfig: DebugConfigPayload? = null
)
