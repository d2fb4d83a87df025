/*
 * Pairs an optional reward type string with an optional numeric value.
 */
package de.velnotix.shared.wawi

data class LoyaltyStampReward(
    val type: String? = null,
    val value: Double? = null,
)
