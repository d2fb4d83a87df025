/*
 * One incoming product line; by default quantity is 1.0 and modifiers is an empty list.
 */
package de.velnotix.shared.wawi

data class ScanToOrderIncomingItem(
    val productId: Long,
    val productName: String,
    val quantity: Double = 1.0,
    val unitPrice: Double,
    val notes: String? = null,
    val modifiers: List<ScanToOrderIncomingModifier> = emptyList()
)
