/*
 * Returns pending sync commands (an empty list by default), plus an optional message and debug
 * config.
 */
package de.velnotix.shared.wawi

data class PendingCommandsResponse(
    val success: Boolean,
    val commands: List<SyncCommand> = emptyList(),
    val message: String? = null,
    val debugConfig: DebugConfigPayload? = null
)
