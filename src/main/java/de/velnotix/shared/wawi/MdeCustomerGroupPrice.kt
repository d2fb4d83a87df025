package de.velnotix.shared.wawi

/** Preis einer Kundengruppe. */
data class MdeCustomerGroupPrice(
    val customerGroupKey: String? = null,
    val name: String? = null,
    val isB2B: Boolean? = null,
    val salesChannelKey: String? = null,
    val priceNet: Double? = null,
    val priceGross: Double? = null,
    val specialPriceGross: Double? = null,
    val specialPriceFrom: String? = null,
    val specialPriceTo: String? = null,
    val specialPriceActive: Boolean? = null
)
