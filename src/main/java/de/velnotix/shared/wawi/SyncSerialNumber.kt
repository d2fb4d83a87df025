package de.velnotix.shared.wawi

/**
 * Serial number record as exchanged during sync.
 */
data class SyncSerialNumber(
    val id: String? = null,
    val serialNumber: String,
    val status: String = "AVAILABLE",
    val notes: String? = null,
)
