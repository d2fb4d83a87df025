/*
 * Holds one order's pick list reference, item count and partial-delivery flag, all with defaults.
 */
package de.velnotix.shared.wawi

data class MdeWaveOrderDto(
    val orderId: String? = null,
    val pickListId: String? = null,
    val pickListNumber: String? = null,
    val itemsCount: Int = 0,
    val isPartialDelivery: Boolean = false
)
