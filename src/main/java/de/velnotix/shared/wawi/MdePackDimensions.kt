/*
 * Holds three optional package measures; each stays null unless given.
 */
package de.velnotix.shared.wawi

data class MdePackDimensions(
    val length: Double? = null,
    val width: Double? = null,
    val height: Double? = null
)
