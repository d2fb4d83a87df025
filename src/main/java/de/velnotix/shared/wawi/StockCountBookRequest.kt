/*
 * Only the warehouse id must be given; article id, barcode, location, batches, counted quantity
 * and client request id all default to null.
 */
package de.velnotix.shared.wawi

data class StockCountBookRequest(
    val articleId: String? = null,
    val barcode: String? = null,
    val warehouseId: String,
    val locationCode: String? = null,
    val countedBatches: List<StocktakeCountBatch>? = null,
    val countedQuantity: Int? = null,
    val clientRequestId: String? = null
)
