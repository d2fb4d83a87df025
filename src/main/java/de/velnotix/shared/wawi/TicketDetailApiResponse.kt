/*
 * Carries a success flag, an optional ticket and a message list that defaults to empty.
 */
package de.velnotix.shared.wawi

data class TicketDetailApiResponse(
    val success: Boolean,
    val ticket: ApiSupportTicket? = null,
    val messages: List<ApiTicketMessage> = emptyList()
)
