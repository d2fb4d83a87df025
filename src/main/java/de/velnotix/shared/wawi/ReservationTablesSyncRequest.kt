package de.velnotix.shared.wawi

/**
 * Restaurant table layout sent for synchronisation.
 */
data class ReservationTablesSyncRequest(
    val restaurantCode: String,
    val tables: List<ReservationTableDto>
)
