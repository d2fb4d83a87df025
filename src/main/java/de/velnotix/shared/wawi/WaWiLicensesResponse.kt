/*
 * Pairs a success flag with an optional license list that is null by default.
 */
package de.velnotix.shared.wawi

data class WaWiLicensesResponse(
    val success: Boolean,
    val licenses: List<WaWiLicense>? = null
)
