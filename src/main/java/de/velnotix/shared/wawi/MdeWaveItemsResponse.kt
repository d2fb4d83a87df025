/*
 * Carries one wave's item list together with its order, position and unit totals.
 */
package de.velnotix.shared.wawi

/**
 * Every field has a default, so absent values read as false, null, zero or an empty list.
 */
data class MdeWaveItemsResponse(
    val success: Boolean = false,
    val error: String? = null,
    val waveNumber: String? = null,
    val waveStatus: String? = null,
    val containerCode: String? = null,
    val orderCount: Int = 0,
    val positionCount: Int = 0,
    val openPositionCount: Int = 0,
    val totalUnits: Int = 0,
    val pickedUnits: Int = 0,
    val items: List<MdeWaveItemDto> = emptyList()
)
