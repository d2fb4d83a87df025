package de.velnotix.shared.wawi

/**
 * Response after creating a print job.
 */
data class BISPrintJobResponse(
    val success: Boolean = false,
    val jobId: String? = null,
    val error: String? = null
)
