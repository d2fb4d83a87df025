/*
 * Result of a debug-log batch; counts default to zero, the other optional fields to null.
 */
package de.velnotix.shared.wawi

data class RemoteDebugLogBatchResponse(
    val success: Boolean,
    val stored: Int = 0,
    val skipped: Int = 0,
    val config: RemoteDebugConfigPayload? = null,
    val error: String? = null,
    val retryAfterMs: Int? = null,
)
