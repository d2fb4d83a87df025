/*
 * Reports a success flag with an optional message id and message text, both null by default.
 */
package de.velnotix.shared.wawi

data class TicketReplyApiResponse(
    val success: Boolean,
    val messageId: String? = null,
    val message: String? = null
)
