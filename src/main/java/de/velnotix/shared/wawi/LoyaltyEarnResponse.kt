package de.velnotix.shared.wawi

/**
 * Response für Loyalty Earn.
 */
data class LoyaltyEarnResponse(
    val success: Boolean,
    val pointsEarned: Int = 0,
    val newBalance: Int = 0,
    val tierChanged: Boolean = false,
)
