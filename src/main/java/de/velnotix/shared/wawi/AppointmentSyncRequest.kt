package de.velnotix.shared.wawi

// ===== Appointment Sync =====

data class AppointmentSyncRequest(
    val services: List<SyncService>,
    val employees: List<SyncEmployee>,
    val appointments: List<SyncAppointment>,
    val lastSyncAt: String? = null,
    val deviceId: String? = null
)
