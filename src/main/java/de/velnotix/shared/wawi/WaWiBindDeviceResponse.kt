package de.velnotix.shared.wawi

/**
 * Bind device response from WaWi API
 */
data class WaWiBindDeviceResponse(
    val success: Boolean,
    val device: WaWiDevice? = null,
    val license: WaWiLicense? = null,
    val message: String? = null
)
