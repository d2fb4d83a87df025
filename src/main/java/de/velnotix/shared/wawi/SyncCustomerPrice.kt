/*
 * Holds a customer's net and gross price together with a minimum quantity, which defaults to 1.
 */
package de.velnotix.shared.wawi

data class SyncCustomerPrice(
    val customerId: String = "",
    val minQuantity: Int = 1,
    val priceNet: Double = 0.0,
    val priceGross: Double = 0.0
)
