/*
 * Holds booking settings as an immutable value; opening hours, services and employees are untyped
 * key-value maps, and every field has a default.
 */
package de.velnotix.shared.wawi

data class CloudAppointmentSettings(
    val openingHours: List<Map<String, Any>>? = null,
    val services: List<Map<String, Any>>? = null,
    val employees: List<Map<String, Any>>? = null,
    val slotDuration: Int = 30,
    val bufferTime: Int = 0,
    val isPublicBookingEnabled: Boolean = false,
    val requiresConfirmation: Boolean = true
)
