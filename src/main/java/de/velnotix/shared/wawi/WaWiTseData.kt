package de.velnotix.shared.wawi

/**
 * TSE information.
 */
data class WaWiTseData(
    val tssId: String? = null,
    val clientId: String? = null,
    val serialNumber: String? = null,
    val signatureAlgorithm: String? = null,
    val publicKey: String? = null,
    val certificateSerial: String? = null,
    val environment: String? = null,
    val createdAt: String? = null
)
