/*
 * A batch of fetched events, where hasMore signals that further events exist and defaults to
 * false.
 */
package de.velnotix.shared.wawi

data class WaiterEventsResponse(
    val success: Boolean,
    val events: List<WaiterEventDto> = emptyList(),
    val hasMore: Boolean = false,
    val error: String? = null
)
