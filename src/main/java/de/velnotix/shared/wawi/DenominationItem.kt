/*
 * Describes one denomination entry as a label, an integer count and a Double value.
 */
package de.velnotix.shared.wawi

data class DenominationItem(
    val label: String,
    val count: Int,
    val value: Double
)
