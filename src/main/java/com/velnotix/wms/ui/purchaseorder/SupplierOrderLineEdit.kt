package com.velnotix.wms.ui.purchaseorder

/** A purchase item line being received, with the editable quantity and info fields. */
data class SupplierOrderLineEdit(
    val itemId: String,
    val articleId: String?,
    val sku: String?,
    val name: String?,
    val orderedQuantity: Int,
    val alreadyReceived: Int,
    val openQuantity: Int,
    val unitPrice: Double?,
    val mapped: Boolean,
    val captureQuantity: Int,
    // Info mandated by the article (drives the mandatory-ness of the capture fields).
    val requiresExpiry: Boolean = false,
    val requiresBatch: Boolean = false,
    val requiresSerial: Boolean = false,
    val serialNumberType: String = "serial",
    // Entered info.
    val bestBefore: String? = null,
    val batchNumber: String? = null,
    val storageLocationCode: String? = null,
    val serialNumbers: List<String> = emptyList()
) {
    val needsTracking get() = requiresExpiry || requiresBatch || requiresSerial
    /**
     * Blank text counts as missing. Serial tracking needs exactly one serial per captured unit:
     * captureQuantity 3 requires 3 entries, so changing the quantity invalidates the list. Lines
     * requiring nothing always pass.
     */
    val trackingOk: Boolean
        get() = (!requiresExpiry || !bestBefore.isNullOrBlank()) &&
            (!requiresBatch || !batchNumber.isNullOrBlank()) &&
            (!requiresSerial || serialNumbers.size == captureQuantity)
}
