/*
 * Asks to book the listed barcode quantities from one warehouse into another.
 */
package de.velnotix.shared.wawi

data class MdeTransferCreateRequest(
    val fromWarehouse: String,
    val toWarehouse: String,
    val lines: List<MdeTransferLineRequest>,
    val note: String? = null,
    val clientRequestId: String? = null
)
