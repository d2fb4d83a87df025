/*
 * Only the article id is required; the other text fields default to null and stock to zero.
 */
package de.velnotix.shared.wawi

data class StockCountLocationArticle(
    val articleId: String,
    val articleNumber: String? = null,
    val name: String? = null,
    val ean: String? = null,
    val stock: Int = 0
)
