/*
 * Checks the day of an expiry date against the calendar. clampDay limits a day to the length of
 * the chosen month, or to 31 when the month is unknown. correctionNotice then turns a changed day
 * into a German message for the user.
 */
package com.velnotix.wms.data

/** Kalenderregeln für die MHD-Eingabe (Tag / Monat / Jahr). */
object ExpiryDateRules {

    const val MAX_DAY = 31

    private val MONTH_NAMES =
        listOf(
            "Januar",
            "Februar",
            "März",
            "April",
            "Mai",
            "Juni",
            "Juli",
            "August",
            "September",
            "Oktober",
            "November",
            "Dezember",
        )

    fun isLeapYear(year: Int): Boolean =
        (year % 4 == 0 && year % 100 != 0) || year % 400 == 0

    fun daysInMonth(month: Int, year: Int? = null): Int =
        when (month) {
            // Without a year, February allows 29 days, so a 29th stays valid until the year is
            // known; for example, 2023 gives 28 and 2024 gives 29.
            2 -> if (year != null && !isLeapYear(year)) 28 else 29
            4, 6, 9, 11 -> 30
            else -> 31
        }

    fun clampDay(day: Int, month: Int?, year: Int? = null): Int =
        if (month != null && month in 1..12) {
            day.coerceIn(1, daysInMonth(month, year))
        } else {
            day.coerceIn(1, MAX_DAY)
        }

    fun correctionNotice(
        original: Int,
        corrected: Int,
        month: Int,
        year: Int?,
    ): String? {
        if (original == corrected) return null
        val monthName = MONTH_NAMES.getOrNull(month - 1) ?: return null
        // A corrected day higher than the original only comes from raising it to 1. For example,
        // 31 in April clamped to 30 produces "MHD auf den 30. korrigiert — April hat nur 30 Tage."
        val reason = if (original < corrected) {
            "der Tag muss mindestens 1 sein"
        } else if (month == 2 && year != null && !isLeapYear(year)) {
            "$year ist kein Schaltjahr"
        } else {
            "$monthName hat nur $corrected Tage"
        }
        return "MHD auf den ${corrected}. korrigiert — $reason."
    }
}
