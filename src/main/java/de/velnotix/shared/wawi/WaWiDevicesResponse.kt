/*
 * Pairs a required success flag with a device list that may be null.
 */
package de.velnotix.shared.wawi

data class WaWiDevicesResponse(
    val success: Boolean,
    val devices: List<WaWiDevice>? = null,
)
