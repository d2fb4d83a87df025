/*
 * Groups the received lines for one request; the warehouse id may be left null.
 */
package de.velnotix.shared.wawi

data class MdeReturnReceiveRequest(
    val items: List<MdeReturnReceiveLine>,
    val warehouseId: String? = null,
)
