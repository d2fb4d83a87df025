/*
 * Device registration payload; deviceType defaults to "android" when omitted.
 */
package de.velnotix.shared.wawi

data class WaWiRegisterDeviceRequest(
    val deviceId: String,
    val deviceName: String?,
    val deviceType: String = "android",
    val appVersion: String?
)
