/*
 * Carries the update's success flag, with error and message defaulting to null.
 */
package de.velnotix.shared.wawi

data class PosTseDataUpdateResponse(
    val success: Boolean,
    val error: String? = null,
    val message: String? = null,
)
