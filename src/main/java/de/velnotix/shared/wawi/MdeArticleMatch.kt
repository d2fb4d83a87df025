package de.velnotix.shared.wawi

/**
 * Artikel-Treffer für Artikelsuche mit verkürzten Feldern.
 */
data class MdeArticleMatch(
    val articleId: String,
    val sku: String? = null,
    val name: String? = null,
    val ean: String? = null,
    val stock: Int? = null,
    val sellingPrice: Double? = null,
)
