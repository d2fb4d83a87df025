package de.velnotix.shared.wawi

/**
 * A booking position for a correction.
 */
data class MdeCorrectionLineRequest(
    val barcode: String,
    val quantity: Int,
    val bestBefore: String? = null,
    val batchNumber: String? = null,
    val storageLocationCode: String? = null,
    val serialNumbers: List<String>? = null
)
