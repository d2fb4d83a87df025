package de.velnotix.shared.wawi

/**
 * A list of corrections.
 */
data class MdeCorrectionListResponse(
    val success: Boolean,
    val corrections: List<MdeCorrectionSummary> = emptyList(),
    val error: String? = null
)
