package de.velnotix.shared.wawi

/**
 * Create TSE response from WaWi API
 */
data class WaWiCreateTseResponse(
    val success: Boolean,
    val tssId: String? = null,
    val clientId: String? = null,
    val serialNumber: String? = null,
    val signatureAlgorithm: String? = null,
    val publicKey: String? = null,
    val certificateSerial: String? = null,
    val state: String? = null,
    val tseData: WaWiTseData? = null,
    val message: String? = null
)
