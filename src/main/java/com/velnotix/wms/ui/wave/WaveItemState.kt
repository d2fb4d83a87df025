package com.velnotix.wms.ui.wave

import de.velnotix.shared.wawi.MdeWaveItemDto

/**
 * Lokaler Zustand je Picking-Position inkl. der Mengen-, MHD- und Charge-Eingaben.
 */
data class WaveItemState(
    val dto: MdeWaveItemDto,
    val quantityInput: String = "",
    val expiryInput: String? = null,
    val batchInput: String = "",
) {
    /**
     * Clamped at zero so over-picking never goes negative: required 5, picked 7 gives 0.
     */
    val open: Int get() = (dto.quantityRequired - dto.quantityPicked).coerceAtLeast(0)
    val done: Boolean get() = open <= 0
}
