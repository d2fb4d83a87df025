/*
 * Describes one loyalty program's settings. Every field except the id has a default, so a program
 * built from an id alone starts inactive and its points expire after 12 months.
 */
package de.velnotix.shared.wawi

data class SyncLoyaltyProgram(
    val id: String,
    val name: String = "Treueprogramm",
    val type: String = "POINTS",
    val pointsPerEuro: Double = 1.0,
    val pointValue: Double = 0.01,
    val minRedemption: Int = 100,
    val maxRedemptionPercent: Double = 50.0,
    val welcomeBonus: Int = 0,
    val birthdayBonus: Int = 0,
    val pointsExpiryMonths: Int? = 12,
    val stampsRequired: Int? = null,
    val stampRewardType: String? = null,
    val stampRewardValue: Double? = null,
    val stampExpiryDays: Int? = null,
    val isActive: Boolean = false
)
