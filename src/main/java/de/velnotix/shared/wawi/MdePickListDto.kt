/*
 * Summarizes one pick list: its ids, status, priority, item and quantity totals, and any lock held
 * by another device.
 */
package de.velnotix.shared.wawi

data class MdePickListDto(
    val pickListId: String = "",
    val pickListNumber: String? = null,
    val orderNumber: String? = null,
    val status: String? = null,
    val priority: Int = 0,
    val totalItems: Int = 0,
    val totalQuantity: Int = 0,
    val pickedQuantity: Int = 0,
    val lockedByOther: Boolean = false,
    val lockedByDeviceName: String? = null,
)
