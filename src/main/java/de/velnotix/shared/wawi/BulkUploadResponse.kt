package de.velnotix.shared.wawi

/** Antwort auf Bulk-Upload. */
data class BulkUploadResponse(
    val success: Boolean,
    val received: Int = 0,
    val upserted: Int = 0,
    val skipped: Int = 0,
    val error: String? = null,
    val message: String? = null,
    val maxPerRequest: Int? = null,
)
