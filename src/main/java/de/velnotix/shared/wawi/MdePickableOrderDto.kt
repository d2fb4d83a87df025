/*
 * Summarizes one pickable order; strings default to empty, marketplace to "manual", and item count
 * to zero.
 */
package de.velnotix.shared.wawi

data class MdePickableOrderDto(
    val orderId: String = "",
    val orderNumber: String = "",
    val customerName: String = "",
    val city: String = "",
    val postalCode: String = "",
    val marketplace: String = "manual",
    val itemCount: Int = 0
)
