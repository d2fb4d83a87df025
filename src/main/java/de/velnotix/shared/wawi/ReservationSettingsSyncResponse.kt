package de.velnotix.shared.wawi

/**
 * Response of the reservation settings sync.
 *
 * @property reservationUrl Public booking URL of the restaurant, if any.
 */
data class ReservationSettingsSyncResponse(
    val success: Boolean,
    val reservationUrl: String? = null,
    val message: String? = null
)
