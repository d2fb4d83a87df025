package de.velnotix.shared.wawi

/** Antwort der Ticket-Liste. */
data class SupportTicketsResponse(
    val success: Boolean,
    val tickets: List<ApiSupportTicket> = emptyList()
)
