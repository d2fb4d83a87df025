/*
 * Answers a registration with the device token, its ID and whether the device is new.
 */
package de.velnotix.shared.wawi

data class PosDeviceRegisterResponse(
    val success: Boolean,
    val isNewDevice: Boolean,
    val deviceToken: String,
    val posDeviceId: String,
    val deviceName: String,
    val deviceModel: String? = null
)
