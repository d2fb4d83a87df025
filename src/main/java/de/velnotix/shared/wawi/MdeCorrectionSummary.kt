package de.velnotix.shared.wawi

/**
 * Compact correction representation for lists.
 */
data class MdeCorrectionSummary(
    val correctionId: String,
    val bookedAt: String,
    val direction: String,
    val reason: String,
    val note: String? = null,
    val totalLines: Int,
    val totalQuantity: Int
)
