/*
 * Holds reply text with an optional sender name and attachment ids, both null by default.
 */
package de.velnotix.shared.wawi

data class TicketReplyApiRequest(
    val message: String,
    val senderName: String? = null,
    val attachmentIds: List<String>? = null
)
