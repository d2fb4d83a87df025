/*
 * Wraps a notification list, empty by default, with an optional serverTime string.
 */
package de.velnotix.shared.wawi

data class AppNotificationListResponse(
    val notifications: List<AppNotificationDto> = emptyList(),
    val serverTime: String? = null,
)
