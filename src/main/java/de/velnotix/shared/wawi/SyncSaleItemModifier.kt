package de.velnotix.shared.wawi

/**
 * Modifier applied to a [SyncSaleItem].
 */
data class SyncSaleItemModifier(
    val groupName: String? = null,
    val optionName: String? = null,
    val priceAdjustment: Double = 0.0,
    val quantity: Int = 1,
)
