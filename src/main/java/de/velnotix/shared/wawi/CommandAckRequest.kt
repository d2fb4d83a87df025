/*
 * Status defaults to "completed"; the result map of string keys to any values may be null.
 */
package de.velnotix.shared.wawi

data class CommandAckRequest(
    val status: String = "completed",
    val result: Map<String, Any>? = null
)
