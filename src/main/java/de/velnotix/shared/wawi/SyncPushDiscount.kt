/*
 * Holds one discount as plain values; only localId and name must be given, and the rest default to
 * type PERCENTAGE, scope ORDER and active.
 */
package de.velnotix.shared.wawi

data class SyncPushDiscount(
    val localId: String,
    val name: String,
    val description: String? = null,
    val type: String = "PERCENTAGE",
    val value: Double = 0.0,
    val scope: String = "ORDER",
    val minimumAmount: Double = 0.0,
    val maximumAmount: Double? = null,
    val isActive: Boolean = true,
    val validFrom: String? = null,
    val validUntil: String? = null
)
