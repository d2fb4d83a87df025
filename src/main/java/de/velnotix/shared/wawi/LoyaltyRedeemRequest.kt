/*
 * Request to redeem points from an account.
 */
package de.velnotix.shared.wawi

/**
 * Unless given, action is "reserve", saleTotal is 0.0 and the reservation and reference ids are
 * null.
 */
data class LoyaltyRedeemRequest(
    val accountId: String,
    val points: Int,
    val saleTotal: Double = 0.0,
    val action: String = "reserve",
    val reservationEventId: String? = null,
    val referenceType: String? = null,
    val referenceId: String? = null
)
