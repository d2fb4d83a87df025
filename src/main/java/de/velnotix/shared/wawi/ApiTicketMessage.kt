/*
 * Immutable message record needing only id; attachments default to an empty, non-null list.
 */
package de.velnotix.shared.wawi

data class ApiTicketMessage(
    val id: String,
    val senderType: String? = null,
    val senderName: String? = null,
    val message: String? = null,
    val attachments: List<ApiMessageAttachment> = emptyList(),
    val createdAt: String? = null,
)
