package de.velnotix.shared.wawi

/**
 * Scan-to-Order: Antwort auf gesendete Einstellungen
 */
data class ScanToOrderSettingsResponse(
    val success: Boolean,
    val restaurantCode: String? = null,
    val orderUrl: String? = null,
    val message: String? = null,
)
