/*
 * Carries one tier price as an immutable value with defaults for every field.
 */
package de.velnotix.shared.wawi

/**
 * Unset, minQuantity is 2, prices are 0.0, and the packaging and special-price fields are null.
 */
data class SyncTierPrice(
    val customerGroupKey: String? = null,
    val minQuantity: Int = 2,
    val priceNet: Double = 0.0,
    val priceGross: Double = 0.0,
    val packagingUnitId: String? = null,
    val packagingUnitName: String? = null,
    val packagingUnitEan: String? = null,
    val quantityPerUnit: Double? = null,
    val specialPriceNet: Double? = null,
    val specialPriceGross: Double? = null,
    val specialPriceFrom: String? = null,
    val specialPriceTo: String? = null
)
