/*
 * Carries the device id and device name for a registration call.
 */
package de.velnotix.shared.wawi

data class ScanToOrderRegisterRequest(
    val deviceId: String,
    val deviceName: String
)
