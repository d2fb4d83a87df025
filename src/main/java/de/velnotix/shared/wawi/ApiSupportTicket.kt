/*
 * Immutable ticket summary: only id is required, counts default to zero, and timestamps stay
 * unparsed strings.
 */
package de.velnotix.shared.wawi

data class ApiSupportTicket(
    val id: String,
    val ticketNumber: String? = null,
    val subject: String? = null,
    val category: String? = null,
    val priority: String? = null,
    val status: String? = null,
    val messageCount: Int = 0,
    val unreadCount: Int = 0,
    val createdAt: String? = null,
    val updatedAt: String? = null,
)
