package de.velnotix.shared.wawi

/** Per-device line in WaiterSessionInfo response. */
data class WaiterSessionDeviceInfo(
    val deviceId: String,
    val role: String,
    val pairedAt: String,
    val lastSeenAt: String? = null,
    val lastEventId: Long? = null,
)
