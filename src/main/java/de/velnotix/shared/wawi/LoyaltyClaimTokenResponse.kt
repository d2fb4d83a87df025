package de.velnotix.shared.wawi

/**
 * Response für Token-generierung.
 */
data class LoyaltyClaimTokenResponse(
    val success: Boolean = false,
    val data: LoyaltyClaimTokenData? = null,
)
