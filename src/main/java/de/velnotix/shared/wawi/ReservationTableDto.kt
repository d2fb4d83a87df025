package de.velnotix.shared.wawi

/**
 * Reservation table of a restaurant.
 */
data class ReservationTableDto(
    val id: Long,
    val tableNumber: String,
    val displayName: String = "",
    val capacity: Int = 4,
    val zoneName: String? = null,
    val isActive: Boolean = true,
    val sortOrder: Int = 0
)
