package de.velnotix.shared.wawi

/**
 * Request to save the loyalty program settings.
 */
data class SaveLoyaltyProgramRequest(
    val isActive: Boolean = false,
    val programType: String = "POINTS",
    val pointsPerEuro: Double = 1.0,
    val euroPerPoint: Double = 0.01,
    val stampsPerPurchase: Int = 1,
    val stampsForReward: Int = 10,
    val stampRewardType: String = "DISCOUNT_FIXED",
    val stampRewardValue: Double = 5.0,
    val welcomeBonus: Int = 0,
    val birthdayBonus: Int = 0,
    val minimumRedeemPoints: Int = 100,
    val pointsExpiryDays: Int = 365,
    val maxRedemptionPercent: Double = 50.0
)
