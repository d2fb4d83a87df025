package de.velnotix.shared.wawi

/**
 * Response für den Transportort.
 */
data class TransitLocationResponse(
    val success: Boolean = false,
    val transitLocationName: String? = null,
    val fallbackName: String? = null,
    val error: String? = null,
)
