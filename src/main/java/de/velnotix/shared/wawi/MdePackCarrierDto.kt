/*
 * Pairs a carrier string with an optional name, and both fields have defaults.
 */
package de.velnotix.shared.wawi

data class MdePackCarrierDto(
    val carrier: String = "",
    val name: String? = null,
)
