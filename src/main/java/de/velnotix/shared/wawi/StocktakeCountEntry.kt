/*
 * One counted line: itemId and barcode are both optional and only countedQuantity is required,
 * while serial numbers, batches, second count and storage location add detail.
 */
package de.velnotix.shared.wawi

data class StocktakeCountEntry(
    val itemId: String? = null,
    val barcode: String? = null,
    val countedQuantity: Int,
    val batchNumber: String? = null,
    val expiryDate: String? = null,
    val serialNumbers: List<String>? = null,
    val batches: List<StocktakeCountBatch>? = null,
    val secondCountQuantity: Int? = null,
    val storageLocationCode: String? = null,
)
