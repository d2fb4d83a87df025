/*
 * One chosen option within a named group; priceAdjustment defaults to 0.0.
 */
package de.velnotix.shared.wawi

data class ScanToOrderIncomingModifier(
    val groupName: String,
    val optionName: String,
    val priceAdjustment: Double = 0.0
)
