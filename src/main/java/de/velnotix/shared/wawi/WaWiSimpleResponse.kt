/*
 * Generic outcome: a success flag plus an optional message text.
 */
package de.velnotix.shared.wawi

data class WaWiSimpleResponse(
    val success: Boolean,
    val message: String? = null
)
