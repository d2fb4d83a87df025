/*
 * Groups stocktake counting options; by default expected quantities stay hidden, double counting
 * is off and location scans are required.
 */
package de.velnotix.shared.wawi

data class StocktakeSettingsDto(
    val showExpectedQuantity: Boolean = false,
    val requireDoubleCount: Boolean = false,
    val doubleCountThreshold: Int = 5,
    val requireLocationScan: Boolean = true
)
