/*
 * Holds one appointment as an immutable value. Only id is required; every other field is nullable
 * or has a default, so a record can be built from partial data.
 */
package de.velnotix.shared.wawi

/**
 * Times stay unparsed strings, and nothing here keeps employeeId in line with employeeIds, or
 * isDeleted in line with deletedAt.
 */
data class CloudAppointment(
    val id: String,
    val customerId: String? = null,
    val customerName: String? = null,
    val customerEmail: String? = null,
    val customerPhone: String? = null,
    val title: String? = null,
    val startTime: String? = null,
    val endTime: String? = null,
    val duration: Int = 30,
    val status: String? = null,
    val serviceType: String? = null,
    val employeeId: String? = null,
    val employeeIds: List<String>? = null,
    val employeeName: String? = null,
    val employeeNames: List<String>? = null,
    val notes: String? = null,
    val source: String? = null,
    val bookingReference: String? = null,
    val createdAt: String? = null,
    val updatedAt: String? = null,
    // Soft-delete fields
    val deletedAt: String? = null,
    val deletedBy: String? = null,
    val deletionReason: String? = null,
    val isDeleted: Boolean = false,
    // Table reservation fields
    val tableId: Long? = null,
    val partySize: Int? = null,
    val reservationType: String? = null
)
