/*
 * Reply to a redemption, with reservation id, point counts and new balance.
 */
package de.velnotix.shared.wawi

/**
 * When omitted, numeric fields default to zero and error to null.
 */
data class LoyaltyRedeemResponse(
    val success: Boolean,
    val error: String? = null,
    val reservationEventId: String? = null,
    val pointsReserved: Int = 0,
    val pointsRedeemed: Int = 0,
    val redemptionValue: Double = 0.0,
    val newBalance: Int = 0
)
