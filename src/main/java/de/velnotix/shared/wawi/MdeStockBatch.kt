/*
 * Describes one stock batch: expiry date and quantity are required, while batch number and storage
 * location code are optional.
 */
package de.velnotix.shared.wawi

data class MdeStockBatch(
    val batchNumber: String? = null,
    val storageLocationCode: String? = null,
    val expiryDate: String,
    val quantity: Int,
)
