package de.velnotix.shared.wawi

/**
 * Create TSE request to WaWi API
 */
data class WaWiCreateTseRequest(
    val licenseId: String,
    val deviceId: String,
    val deviceName: String? = null
)
