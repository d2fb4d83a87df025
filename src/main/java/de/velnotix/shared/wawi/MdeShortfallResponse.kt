/*
 * Holds a success flag with an optional shortfall quantity, reason and error text.
 */
package de.velnotix.shared.wawi

data class MdeShortfallResponse(
    val success: Boolean = false,
    val shortfallQuantity: Int? = null,
    val reason: String? = null,
    val error: String? = null,
)
