/*
 * Requires articleId, locationCode and clientRequestId, which has no default and follows optional
 * fields, so callers that skip those must name it.
 */
package de.velnotix.shared.wawi

data class MdeLocationEmptyRequest(
    val articleId: String,
    val locationCode: String,
    val openQuantity: Int? = null,
    val warehouseId: String? = null,
    val reason: String? = null,
    val clientRequestId: String,
)
