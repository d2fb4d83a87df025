/*
 * Holds one order's share of a wave: quantity and completion flag.
 */
package de.velnotix.shared.wawi

data class MdeWaveDistributionDto(
    val orderNumber: String? = null,
    val quantity: Int = 0,
    val orderCompleted: Boolean = false,
)
