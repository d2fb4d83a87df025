package de.velnotix.shared.wawi

/**
 * Request für Token-generierung.
 */
data class LoyaltyClaimTokenRequest(
    val saleId: String,
    val totalAmount: Double? = null,
    val earnablePoints: Int = 0,
)
