/*
 * Immutable snapshot of the wave screen: current step, status flags and messages, wave header
 * counts, picking items with a cursor, and order selection data. Derived values are recomputed
 * from items on each read.
 */
package com.velnotix.wms.ui.wave

import de.velnotix.shared.wawi.MdePickableOrderDto
import de.velnotix.shared.wawi.MdeWaveDistributionDto
import de.velnotix.shared.wawi.MdeWaveDto
import de.velnotix.shared.wawi.MdeWaveSkippedDto

data class WaveUiState(
    val step: WaveStep = WaveStep.SELECT,
    val loading: Boolean = false,
    val busy: Boolean = false,
    val error: String? = null,
    val hint: String? = null,
    val waves: List<MdeWaveDto> = emptyList(),
    val waveId: String? = null,
    val waveNumber: String? = null,
    val containerCode: String? = null,
    val orderCount: Int = 0,
    val totalUnits: Int = 0,
    val pickedUnits: Int = 0,
    val items: List<WaveItemState> = emptyList(),
    val currentIndex: Int = 0,
    val orders: List<MdePickableOrderDto> = emptyList(),
    val selectedOrderIds: Set<String> = emptySet(),
    val skipped: List<MdeWaveSkippedDto> = emptyList(),
    val distribution: List<MdeWaveDistributionDto> = emptyList(),
) {
    /**
     * Null whenever currentIndex lies outside items, such as index 3 with three items or any index
     * on an empty list.
     */
    val current: WaveItemState? get() = items.getOrNull(currentIndex)
    /**
     * Uses each item's clamped open quantity; required 5 and picked 7 gives open 0, so that item
     * is not counted.
     */
    val openItems: Int get() = items.count { !it.done }
}
