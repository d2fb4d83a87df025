/*
 * Carries a success flag plus optional ticketId, ticketNumber and message.
 */
package de.velnotix.shared.wawi

data class CreateSupportTicketApiResponse(
    val success: Boolean,
    val ticketId: String? = null,
    val ticketNumber: String? = null,
    val message: String? = null
)
