/*
 * Carries one customer group's net and gross price, plus optional special prices with from/to
 * strings, a minimum order quantity and an order interval; every field has a default.
 */
package de.velnotix.shared.wawi

data class SyncCustomerGroupPrice(
    val customerGroupKey: String = "",
    val customerGroupName: String? = null,
    val priceNet: Double = 0.0,
    val priceGross: Double = 0.0,
    val specialPriceNet: Double? = null,
    val specialPriceGross: Double? = null,
    val specialPriceFrom: String? = null,
    val specialPriceTo: String? = null,
    val minOrderQuantity: Double? = null,
    val orderInterval: Double? = null
)
