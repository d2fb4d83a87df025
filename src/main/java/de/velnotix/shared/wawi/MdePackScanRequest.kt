/*
 * Carries one pack scan: article, quantity and clientRequestId must be given, while expiry, batch,
 * location, warehouse and open quantity are optional.
 */
package de.velnotix.shared.wawi

data class MdePackScanRequest(
    val articleId: String,
    val quantity: Int,
    val expiryDate: String? = null,
    val batchNumber: String? = null,
    val locationCode: String? = null,
    val clientRequestId: String,
    val warehouseId: String? = null,
    val openQuantity: Int? = null,
)
