package de.velnotix.shared.wawi

/**
 * Request-DTO für den Transportort.
 */
data class TransitLocationRequest(
    val transitLocationName: String,
)
