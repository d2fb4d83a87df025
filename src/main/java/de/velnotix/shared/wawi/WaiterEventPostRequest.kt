/*
 * Request body that posts one typed event with a client id and payload.
 */
package de.velnotix.shared.wawi

data class WaiterEventPostRequest(
    val type: String,
    val clientEventId: String,
    val payload: Map<String, Any?> = emptyMap()
)
