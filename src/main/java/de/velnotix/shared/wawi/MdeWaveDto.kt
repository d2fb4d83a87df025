/*
 * Summarizes one wave for display: order and position counts, unit progress, lock holder and
 * timestamps.
 */
package de.velnotix.shared.wawi

/**
 * Every field has a default, so an instance can be built with no arguments; id defaults to an
 * empty string rather than null.
 */
data class MdeWaveDto(
    val id: String = "",
    val waveNumber: String? = null,
    val status: String? = null,
    val containerCode: String? = null,
    val orderCount: Int = 0,
    val positionCount: Int = 0,
    val openPositionCount: Int = 0,
    val totalUnits: Int = 0,
    val pickedUnits: Int = 0,
    val lockedByOther: Boolean = false,
    val lockedByDeviceName: String? = null,
    val createdAt: String? = null,
    val startedAt: String? = null,
)
