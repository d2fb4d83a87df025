/*
 * One debug log entry; stack trace and metadata may be null.
 */
package de.velnotix.shared.wawi

data class RemoteDebugLogEntryDto(
    val loggedAt: String,
    val level: String,
    val tag: String,
    val message: String,
    val stackTrace: String? = null,
    val metadata: Map<String, String>? = null,
)
