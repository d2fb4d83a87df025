/*
 * Holds a plain outcome: a success flag with an optional status and error text.
 */
package de.velnotix.shared.wawi

data class MdeReturnSimpleResponse(
    val success: Boolean,
    val status: String? = null,
    val error: String? = null,
)
