/*
 * Asks to change an article's stock at a location by delta; clientRequestId is required, while
 * expiry, batch and warehouse are optional.
 */
package de.velnotix.shared.wawi

data class MdeStockCorrectionRequest(
    val articleId: String,
    val locationCode: String,
    val delta: Int,
    val expiryDate: String? = null,
    val batchNumber: String? = null,
    val clientRequestId: String,
    val warehouseId: String? = null,
)
