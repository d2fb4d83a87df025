/*
 * Every field is optional: articleId, status and message default to null, newStock to zero.
 */
package de.velnotix.shared.wawi

data class SyncStockResult(
    val articleId: String? = null,
    val status: String? = null,
    val newStock: Int = 0,
    val message: String? = null,
)
