/*
 * Pairs a success flag with the remote restaurant config.
 */
package de.velnotix.shared.wawi

/**
 * config defaults to null when no config is supplied.
 */
data class ScanToOrderSettingsGetResponse(
    val success: Boolean,
    val config: ScanToOrderRemoteConfig? = null
)
