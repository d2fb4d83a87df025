/*
 * Reports one event for one notification from one device; version and country are optional.
 */
package de.velnotix.shared.wawi

data class NotificationEventRequest(
    val notificationId: String,
    val deviceHash: String,
    val eventType: String,
    val appVersion: String? = null,
    val country: String? = null
)
