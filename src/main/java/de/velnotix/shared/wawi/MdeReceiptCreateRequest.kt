package de.velnotix.shared.wawi

/**
 * Only lines has no default and must be passed; note, warehouseId and clientRequestId default to
 * null.
 */
data class MdeReceiptCreateRequest(
    val lines: List<MdeReceiptLineRequest>,
    val note: String? = null,
    val warehouseId: String? = null,
    val clientRequestId: String? = null,
)
