/*
 * Wraps an order search outcome; the defaults describe a failed, empty result with no error.
 */
package de.velnotix.shared.wawi

data class RemoteOrderSearchResponse(
    val success: Boolean = false,
    val error: String? = null,
    val orders: List<RemoteOrder> = emptyList(),
    val total: Int = 0
)
