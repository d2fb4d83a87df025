/*
 * Describes one picking list: its orders, unit progress as pickedUnits against totalUnits,
 * container, priority and any lock held by another device.
 */
package de.velnotix.shared.wawi

/**
 * Every property has a default, so it can be built with no arguments; orderCount starts at 1.
 */
data class MdePickingListDto(
    val id: String = "",
    val number: String = "",
    val status: String? = null,
    val orderCount: Int = 1,
    val orderNumbers: List<String> = emptyList(),
    val positionCount: Int = 0,
    val totalUnits: Int = 0,
    val pickedUnits: Int = 0,
    val containerCode: String? = null,
    val priority: Int = 0,
    val lockedByOther: Boolean = false,
    val lockedByDeviceName: String? = null,
    val createdAt: String? = null,
    val startedAt: String? = null,
)
