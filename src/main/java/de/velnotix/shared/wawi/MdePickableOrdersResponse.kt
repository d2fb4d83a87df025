/*
 * Wraps the pickable-orders result; by default success is false, error is null and orders is
 * empty.
 */
package de.velnotix.shared.wawi

data class MdePickableOrdersResponse(
    val success: Boolean = false,
    val error: String? = null,
    val orders: List<MdePickableOrderDto> = emptyList()
)
