/*
 * Carries one tier price entry; every field is optional and defaults to null.
 */
package de.velnotix.shared.wawi

data class MdeTierPrice(
    val minQuantity: Int? = null,
    val customerGroupKey: String? = null,
    val customerGroupName: String? = null,
    val priceNet: Double? = null,
    val priceGross: Double? = null
)
