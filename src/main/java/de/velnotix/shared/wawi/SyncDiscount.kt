/*
 * Holds one discount as plain values; by default it is an active, zero-valued percentage discount
 * on the whole order, with no minimum, no maximum and no validity dates.
 */
package de.velnotix.shared.wawi

data class SyncDiscount(
    val id: String,
    val name: String,
    val description: String? = null,
    val type: String = "PERCENTAGE",
    val value: Double = 0.0,
    val scope: String = "ORDER",
    val minimumAmount: Double = 0.0,
    val maximumAmount: Double? = null,
    val isActive: Boolean = true,
    val validFrom: String? = null,
    val validUntil: String? = null,
    val updatedAt: String? = null
)
