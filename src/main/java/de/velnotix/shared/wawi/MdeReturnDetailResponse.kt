/*
 * Pairs a success flag with an optional return detail or error message.
 */
package de.velnotix.shared.wawi

data class MdeReturnDetailResponse(
    val success: Boolean,
    val `return`: MdeReturnDetail? = null,
    val error: String? = null
)
