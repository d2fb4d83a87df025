/*
 * Holds one received waiter event; senderDeviceId and payload default when absent.
 */
package de.velnotix.shared.wawi

data class WaiterEventDto(
    val id: Long,
    val senderDeviceId: String? = null,
    val clientEventId: String,
    val eventType: String,
    val payload: Map<String, Any?> = emptyMap(),
    val createdAt: String
)
