package com.velnotix.wms.ui.stocktake

/** Eine gezählte Charge innerhalb eines Items — mit eigener Menge. */
data class CountedBatch(
    val quantity: Int,
    val batchNumber: String?,
    val expiryDate: String?
) {
    /**
     * Blank batch or expiry parts are omitted; expiry precedes batch, e.g. "3 Stück · Charge A1".
     */
    val label: String
        get() = buildString {
            append("$quantity Stück")
            expiryDate?.takeIf { it.isNotBlank() }?.let { append(" · MHD $it") }
            batchNumber?.takeIf { it.isNotBlank() }?.let { append(" · Charge $it") }
        }
}
