package de.velnotix.shared.wawi

/**
 * Heartbeat request body reporting app version, OS version, and device model.
 */
data class WaWiHeartbeatRequest(
    val appVersion: String? = null,
    val osVersion: String? = null,
    val deviceModel: String? = null
)
