/*
 * Carries a carrier list with a success flag and optional error, and its defaults describe failure
 * with no carriers.
 */
package de.velnotix.shared.wawi

data class MdePackCarriersResponse(
    val success: Boolean = false,
    val error: String? = null,
    val carriers: List<MdePackCarrierDto> = emptyList(),
)
