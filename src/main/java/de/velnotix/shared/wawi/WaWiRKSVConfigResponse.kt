/*
 * Wraps a success flag with an optional config and message.
 */
package de.velnotix.shared.wawi

data class WaWiRKSVConfigResponse(
    val success: Boolean,
    val config: WaWiRKSVConfig? = null,
    val message: String? = null
)
