package de.velnotix.shared.wawi

/**
 * Sync-Termin-DTO.
 *
 * Pflichtfelder sind `posLocalId`, `customerName` und `startTime`.
 */
data class SyncAppointment(
    val posLocalId: Long,
    val customerId: String? = null,
    val customerName: String,
    val customerEmail: String? = null,
    val customerPhone: String? = null,
    val title: String? = null,
    val serviceName: String? = null,
    val employeeId: String? = null,
    val employeeIds: List<String>? = null,
    val employeeName: String? = null,
    val employeeNames: List<String>? = null,
    val startTime: String,
    val endTime: String? = null,
    val duration: Int = 30,
    val status: String = "SCHEDULED",
    val notes: String? = null,
    val isDeleted: Boolean = false,
    val deletedAt: String? = null,
    val deletedBy: String? = null,
    val deletionReason: String? = null,
    val tableId: Long? = null,
    val partySize: Int? = null,
    val reservationType: String? = null
)
