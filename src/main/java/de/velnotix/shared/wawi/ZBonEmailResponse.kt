package de.velnotix.shared.wawi

/** Ergebnis des Z-Bon-Mailversands. */
data class ZBonEmailResponse(
    val success: Boolean = false,
    val error: String? = null,
    val sent: Int = 0,
    val failed: Int = 0,
)
