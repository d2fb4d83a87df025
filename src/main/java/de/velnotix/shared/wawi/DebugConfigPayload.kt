package de.velnotix.shared.wawi

/**
 * Remote debug activation payload.
 * Server → Client: Enable debug mode with optional expiry.
 */
data class DebugConfigPayload(
    /** True to enable debug mode, false to disable */
    val enabled: Boolean = false,
    /** Expiry time */
    val expiresAt: String? = null,
    /** Log level */
    val logLevel: String? = null,
    /** Tag filter */
    val tagFilter: String? = null
)
