package de.velnotix.shared.wawi

/**
 * FCM Token Registration – Request mit dem FCM-Token eines Users.
 */
data class FcmTokenRequest(
    val fcmToken: String
)
