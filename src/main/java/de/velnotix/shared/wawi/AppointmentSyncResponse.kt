/*
 * Holds a sync result: a success flag, a synced count defaulting to zero, booking lists defaulting
 * to empty, and optional settings and timestamp.
 */
package de.velnotix.shared.wawi

data class AppointmentSyncResponse(
    val success: Boolean,
    val syncedAppointments: Int = 0,
    val onlineBookings: List<CloudAppointment> = emptyList(),
    val updatedAppointments: List<CloudAppointment> = emptyList(),
    val settings: CloudAppointmentSettings? = null,
    val syncTimestamp: String? = null
)
