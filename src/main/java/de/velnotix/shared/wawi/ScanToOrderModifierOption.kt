/*
 * Describes one option of a modifier group, whose price adjustment defaults to zero.
 */
package de.velnotix.shared.wawi

data class ScanToOrderModifierOption(
    val id: Long,
    val name: String,
    val priceAdjustment: Double = 0.0,
    val isDefault: Boolean = false,
    val sortOrder: Int = 0
)
