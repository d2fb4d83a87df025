/*
 * Holds the loyalty claim token with its claim URL, earnable points and optional expiry.
 */
package de.velnotix.shared.wawi

data class LoyaltyClaimTokenData(
    val token: String = "",
    val claimUrl: String = "",
    val earnablePoints: Int = 0,
    val expiresAt: String? = null,
)
