package de.velnotix.shared.wawi

/**
 * Bind device request to WaWi API
 */
data class WaWiBindDeviceRequest(
    val deviceId: String,
    val deviceName: String? = null,
    val deviceType: String = "android",
    val deviceModel: String? = null,
    val manufacturer: String? = null,
    val osVersion: String? = null,
    val appVersion: String? = null
)
