/*
 * Groups several notification events under one shared device hash, app version and country.
 */
package de.velnotix.shared.wawi

data class NotificationEventBatchRequest(
    val deviceHash: String,
    val appVersion: String? = null,
    val country: String? = null,
    val events: List<NotificationBatchEvent>
)
