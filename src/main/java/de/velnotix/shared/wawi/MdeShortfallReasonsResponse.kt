/*
 * Holds a success flag and shortfall reasons, which default to false and an empty list.
 */
package de.velnotix.shared.wawi

data class MdeShortfallReasonsResponse(
    val success: Boolean = false,
    val reasons: List<MdeShortfallReason> = emptyList(),
)
