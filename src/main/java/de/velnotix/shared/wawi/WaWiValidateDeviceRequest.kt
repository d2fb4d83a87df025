/*
 * Request body that carries only the device identifier, which must be non-null.
 */
package de.velnotix.shared.wawi

data class WaWiValidateDeviceRequest(
    val deviceId: String
)
