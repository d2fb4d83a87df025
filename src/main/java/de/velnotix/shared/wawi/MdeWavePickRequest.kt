/*
 * Records a picked quantity for one article, with optional batch, serial and location details.
 */
package de.velnotix.shared.wawi

/**
 * Only articleId, quantityPicked and clientRequestId have no defaults, so they must always be
 * given.
 */
data class MdeWavePickRequest(
    val articleId: String,
    val quantityPicked: Int,
    val bestBefore: String? = null,
    val batchNumber: String? = null,
    val serialNumbers: List<String>? = null,
    val storageLocationCode: String? = null,
    val containerCode: String? = null,
    val clientRequestId: String
)
