/*
 * Holds one modifier option's price adjustment, default flag and sort position.
 */
package de.velnotix.shared.wawi

data class SyncModifierOption(
    val id: String = "",
    val name: String = "",
    val priceAdjustment: Double = 0.0,
    val isDefault: Boolean = false,
    val sortOrder: Int = 0
)
