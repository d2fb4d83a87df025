/*
 * Carries a list of waves with a success flag and optional error text.
 */
package de.velnotix.shared.wawi

data class MdeWaveListResponse(
    val success: Boolean = false,
    val error: String? = null,
    val waves: List<MdeWaveDto> = emptyList()
)
