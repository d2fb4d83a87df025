/*
 * Holds one pick. Only item id and quantity are required; every other field defaults to null when
 * left out.
 */
package de.velnotix.shared.wawi

data class MdePickItemRequest(
    val itemId: String,
    val quantityPicked: Int,
    val articleId: String? = null,
    val resolutionType: String? = null,
    val resolutionNote: String? = null,
    val bestBefore: String? = null,
    val batchNumber: String? = null,
    val serialNumbers: List<String>? = null,
    val storageLocationCode: String? = null,
    val clientRequestId: String? = null,
)
