/*
 * Holds the outcome of creating a wave, listing included and skipped orders separately.
 */
package de.velnotix.shared.wawi

/**
 * Defaults stand in for absent values: false, null, zero or an empty list.
 */
data class MdeCreateWaveResponse(
    val success: Boolean = false,
    val error: String? = null,
    val message: String? = null,
    val id: String? = null,
    val waveNumber: String? = null,
    val orderCount: Int = 0,
    val orders: List<MdeWaveOrderDto> = emptyList(),
    val skipped: List<MdeWaveSkippedDto> = emptyList()
)
