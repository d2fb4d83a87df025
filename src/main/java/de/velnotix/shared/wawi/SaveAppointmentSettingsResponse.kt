package de.velnotix.shared.wawi

/**
 * Response after saving appointment settings.
 */
data class SaveAppointmentSettingsResponse(
    val success: Boolean,
    val bookingUrl: String? = null,
    val businessSlug: String? = null
)
