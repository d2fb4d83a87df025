/*
 * Carries a success flag with an optional ticketNumber and an optional error.
 */
package de.velnotix.shared.wawi

data class CrashReportResponse(
    val success: Boolean,
    val ticketNumber: String? = null,
    val error: String? = null
)
