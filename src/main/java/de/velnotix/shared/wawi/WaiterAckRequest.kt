/*
 * Request that carries a single required Long, lastEventId, which has no default value.
 */
package de.velnotix.shared.wawi

data class WaiterAckRequest(
    val lastEventId: Long
)
