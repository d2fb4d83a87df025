/*
 * Carries a success flag and optional cloud appointment settings, null when absent.
 */
package de.velnotix.shared.wawi

data class AppointmentSettingsResponse(
    val success: Boolean,
    val data: CloudAppointmentSettings? = null
)
