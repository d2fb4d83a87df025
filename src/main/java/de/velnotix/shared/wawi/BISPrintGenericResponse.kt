package de.velnotix.shared.wawi

/**
 * Generic success/error response.
 */
data class BISPrintGenericResponse(
    val success: Boolean = false,
    val error: String? = null
)
