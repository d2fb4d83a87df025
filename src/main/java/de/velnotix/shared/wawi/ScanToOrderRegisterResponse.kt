/*
 * Registration reply with a success flag, optional WebSocket URL and message.
 */
package de.velnotix.shared.wawi

/**
 * pollingIntervalMs falls back to 5000 when not given.
 */
data class ScanToOrderRegisterResponse(
    val success: Boolean,
    val webSocketUrl: String? = null,
    val pollingIntervalMs: Long = 5000,
    val message: String? = null
)
