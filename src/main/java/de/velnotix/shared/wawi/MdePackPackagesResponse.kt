/*
 * Holds a success flag, an optional error, index and reason, and a package list that defaults to
 * empty.
 */
package de.velnotix.shared.wawi

data class MdePackPackagesResponse(
    val success: Boolean = false,
    val error: String? = null,
    val index: Int? = null,
    val reason: String? = null,
    val packages: List<MdePackDraftPackageDto> = emptyList()
)
