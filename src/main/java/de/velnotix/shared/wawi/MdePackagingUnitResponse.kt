/*
 * Result of a packaging-unit request; every field has a default, so absent values stay false or
 * null.
 */
package de.velnotix.shared.wawi

data class MdePackagingUnitResponse(
    val success: Boolean = false,
    val packagingUnitId: String? = null,
    val jtlSynced: Boolean? = null,
    val error: String? = null,
    val conflict: MdeEanConflict? = null,
)
