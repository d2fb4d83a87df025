/*
 * Immutable notification record where id, title, body and publishedAt are required, type defaults
 * to NEWS and priority to zero.
 */
package de.velnotix.shared.wawi

data class AppNotificationDto(
    val id: String,
    val title: String,
    val body: String,
    val type: String = "NEWS",
    val imageUrl: String? = null,
    val actionUrl: String? = null,
    val actionLabel: String? = null,
    val priority: Int = 0,
    val publishedAt: String,
    val expiresAt: String? = null,
)
