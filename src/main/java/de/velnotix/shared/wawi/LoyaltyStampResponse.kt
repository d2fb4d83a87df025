/*
 * Stamp result; stampsRequired defaults to 10, cardCompleted to false and reward to null.
 */
package de.velnotix.shared.wawi

data class LoyaltyStampResponse(
    val success: Boolean,
    val currentStamps: Int = 0,
    val stampsRequired: Int = 10,
    val cardCompleted: Boolean = false,
    val reward: LoyaltyStampReward? = null
)
