/*
 * Carries one stocktake line: the article and storage location it concerns, an expected quantity
 * defaulting to zero, a nullable counted quantity, and flags for batch, serial and expiry
 * tracking, next to the matching batch, expiry and serial values and any packaging barcodes.
 */
package de.velnotix.shared.wawi

data class StocktakeItemDto(
    val itemId: String,
    val articleSku: String? = null,
    val articleName: String? = null,
    val ean: String? = null,
    val storageLocationCode: String? = null,
    val zone: String? = null,
    val countBasis: String? = null,
    val expectedQuantity: Int = 0,
    val countedQuantity: Int? = null,
    val status: String? = null,
    val trackBatch: Boolean = false,
    val trackSerial: Boolean = false,
    val requiresExpiry: Boolean = false,
    val batchNumber: String? = null,
    val expiryDate: String? = null,
    val serialNumbers: List<String> = emptyList(),
    val packagingBarcodes: List<MdePackagingBarcode> = emptyList()
)
