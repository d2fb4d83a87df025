/*
 * Holds one serial number, with optional batch, storage location and expiry date.
 */
package de.velnotix.shared.wawi

data class MdeStockSerial(
    val serialNumber: String,
    val batchNumber: String? = null,
    val storageLocationCode: String? = null,
    val expiryDate: String? = null
)
