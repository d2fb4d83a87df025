/*
 * Carries one customer's loyalty balances and tier as plain values, with every counter starting at
 * zero and the multiplier at 1.0.
 */
package de.velnotix.shared.wawi

data class SyncLoyaltyAccount(
    val id: String,
    val customerId: String,
    val currentPoints: Int = 0,
    val lifetimePoints: Int = 0,
    val redeemedPoints: Int = 0,
    val currentStamps: Int = 0,
    val completedStampCards: Int = 0,
    val tierName: String? = null,
    val tierMultiplier: Double = 1.0,
    val enrolledAt: String? = null,
    val lastActivityAt: String? = null
)
