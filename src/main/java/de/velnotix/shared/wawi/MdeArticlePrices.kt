/*
 * Carries an article's price data as nullable fields; the special-price validity dates are kept as
 * plain strings.
 */
package de.velnotix.shared.wawi

data class MdeArticlePrices(
    val sellingPrice: Double? = null,
    val vatRate: Double? = null,
    val specialPrice: Double? = null,
    val specialPriceFrom: String? = null,
    val specialPriceTo: String? = null,
    val specialPriceActive: Boolean? = null,
)
