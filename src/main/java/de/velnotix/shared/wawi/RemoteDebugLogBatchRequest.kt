/*
 * Wraps a list of debug log entries into a single batch object.
 */
package de.velnotix.shared.wawi

data class RemoteDebugLogBatchRequest(
    val entries: List<RemoteDebugLogEntryDto>,
)
