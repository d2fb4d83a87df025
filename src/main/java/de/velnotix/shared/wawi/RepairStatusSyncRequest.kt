/*
 * Outgoing repair status payload whose token, order number, device, stage, customer name and
 * updatedAt are required, while other fields default to null, false or an empty list.
 */
package de.velnotix.shared.wawi

data class RepairStatusSyncRequest(
    val token: String,
    val orderNumber: String,
    val device: String,
    val stage: String,
    val estimatedReadyAt: Long? = null,
    val customerName: String,
    val customerEmail: String? = null,
    val notifyByEmail: Boolean = false,
    val updatedAt: Long,
    val events: List<RepairStatusEventDto> = emptyList(),
    val staffToken: String? = null
)
