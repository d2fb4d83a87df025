package de.velnotix.shared.printing

/**
 * Generic, printer-agnostic description of a label print job.
 */
data class LabelDocument(
    val size: LabelSize,
    val blocks: List<LabelBlock>,
    val copies: Int = 1
)
