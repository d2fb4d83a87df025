/*
 * One receipt line: a barcode and quantity, with optional best-before, batch, storage location,
 * serial numbers and purchase price details.
 */
package de.velnotix.shared.wawi

data class MdeReceiptLineRequest(
    val barcode: String,
    val quantity: Int,
    val bestBefore: String? = null,
    val batchNumber: String? = null,
    val storageLocationCode: String? = null,
    val serialNumbers: List<String>? = null,
    val purchasePrice: Double? = null,
    val purchasePriceIsGross: Boolean? = null,
)
