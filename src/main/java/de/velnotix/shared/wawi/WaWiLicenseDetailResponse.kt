package de.velnotix.shared.wawi

/**
 * Response wrapper for a single license with its devices.
 */
data class WaWiLicenseDetailResponse(
    val success: Boolean,
    val license: WaWiLicense? = null,
    val devices: List<WaWiDevice>? = null
)
