package de.velnotix.shared.wawi

/**
 * Result of a pack label request: either [labelBase64] holding the label data,
 * or an [error]. [packageIndex] identifies the package the label belongs to.
 */
data class MdePackLabelResponse(
    val success: Boolean = false,
    val error: String? = null,
    val labelBase64: String? = null,
    val labelFormat: String? = null,
    val packageIndex: Int = 0,
)
