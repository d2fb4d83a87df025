/*
 * Reply to a notification event call, with success true unless set otherwise.
 */
package de.velnotix.shared.wawi

data class NotificationEventResponse(
    val success: Boolean = true
)
