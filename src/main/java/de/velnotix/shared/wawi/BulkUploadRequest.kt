package de.velnotix.shared.wawi

/** Bulk-Upload von Transaktionen. */
data class BulkUploadRequest(
    val deviceId: String,
    val transactions: List<BulkUploadTransaction>,
)
