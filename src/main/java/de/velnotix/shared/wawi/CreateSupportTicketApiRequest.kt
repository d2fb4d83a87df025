/*
 * Subject and message are required; category defaults to "technical", priority to "normal", and
 * senderName and deviceInfo are optional.
 */
package de.velnotix.shared.wawi

data class CreateSupportTicketApiRequest(
    val subject: String,
    val message: String,
    val category: String = "technical",
    val priority: String = "normal",
    val senderName: String? = null,
    val deviceInfo: Map<String, String>? = null
)
