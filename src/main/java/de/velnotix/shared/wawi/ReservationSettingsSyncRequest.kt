/*
 * Carries one restaurant's reservation configuration for a sync request. Only restaurantCode,
 * restaurantName and isEnabled must be supplied; every other field falls back to its default.
 */
package de.velnotix.shared.wawi

/**
 * Units follow the field names (minutes, hours or days), and languages is a single comma-separated
 * string, as in "de,en".
 */
data class ReservationSettingsSyncRequest(
    val restaurantCode: String,
    val restaurantName: String,
    val isEnabled: Boolean,
    val defaultDurationMinutes: Int = 90,
    val slotIntervalMinutes: Int = 30,
    val minAdvanceBookingHours: Int = 1,
    val maxAdvanceBookingDays: Int = 30,
    val minCancellationHours: Int = 2,
    val autoReleaseMinutes: Int = 15,
    val requirePhoneNumber: Boolean = true,
    val maxPartySize: Int = 20,
    val overbookingAllowed: Boolean = false,
    val businessHoursStart: Int = 11,
    val businessHoursEnd: Int = 23,
    val confirmationEmailEnabled: Boolean = true,
    val primaryColor: String? = null,
    val accentColor: String? = null,
    val logoUrl: String? = null,
    val languages: String = "de,en",
    val countryCode: String = "DE",
    val currency: String = "EUR"
)
