/*
 * Pairs a crate count with a name, each defaulting when omitted.
 */
package de.velnotix.shared.wawi

data class MdePackCratesDto(
    val count: Int = 0,
    val name: String = ""
)
