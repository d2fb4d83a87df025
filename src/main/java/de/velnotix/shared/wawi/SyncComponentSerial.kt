package de.velnotix.shared.wawi

/**
 * Kurzreferenz einer Bauteil-Seriennummer.
 */
data class SyncComponentSerial(
    val sku: String,
    val serialNumber: String
)
