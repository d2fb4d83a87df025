package de.velnotix.shared.wawi

/**
 * Request für Punkte-Gutschrift.
 */
data class LoyaltyEarnRequest(
    val accountId: String,
    val points: Int,
    val source: String = "POS",
    val referenceType: String? = null,
    val referenceId: String? = null,
    val sourceDeviceId: String? = null,
)
