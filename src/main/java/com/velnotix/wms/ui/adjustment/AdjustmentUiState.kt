/*
 * Holds the whole stock-adjustment screen as one immutable snapshot: the scan and the article
 * found, quantity with its packaging factor, reason and notes, booking progress and last result,
 * tracking data (expiry, batch, serials, storage location), and the EAN and packaging-unit prompt.
 * The getters in the class body derive the projected stock and which tracking inputs to show. They
 * combine the article's required flags with the adjustment direction.
 */
package com.velnotix.wms.ui.adjustment

import com.velnotix.wms.ui.stocktake.StorageLocationOption

import de.velnotix.shared.wawi.MdeArticleLookup
import de.velnotix.shared.wawi.MdePackagingUnitInfo

data class AdjustmentUiState(
    val direction: AdjustmentDirection = AdjustmentDirection.INCREASE,
    val step: AdjustmentStep = AdjustmentStep.SCAN,
    val scanInput: String = "",
    val searching: Boolean = false,
    val article: MdeArticleLookup? = null,
    val quantityStr: String = "1",
    val quantity: Int = 1,
    val packagingFactor: Int = 1,
    val quantityTouched: Boolean = false,
    val reason: AdjustmentReason = AdjustmentReason.CORRECTION,
    val notes: String = "",
    val booking: Boolean = false,
    val errorMessage: String? = null,
    val infoMessage: String? = null,
    val lastResultSuccess: Boolean? = null,
    val lastResultMessage: String? = null,
    val lastNewStock: Int? = null,
    val bestBefore: String? = null,
    val batchNumber: String? = null,
    val storageLocationCode: String? = null,
    val usesLocations: Boolean = false,
    val locationModeKnown: Boolean = false,
    val availableLocations: List<StorageLocationOption> = emptyList(),
    val locationPickerOpen: Boolean = false,
    val locationSearch: String = "",
    val serialNumbers: List<String> = emptyList(),
    val selectedBatchIndex: Int? = null,
    val batchShortfallOpen: Boolean = false,
    val batchShortfallAvailable: Int = 0,
    val batchShortfallRequested: Int = 0,
    val remainderToBook: Int = 0,
    val trackingPhase: TrackingPhase = TrackingPhase.BATCH,
    val eanPromptOpen: Boolean = false,
    val eanPromptValue: String = "",
    val eanPromptNotRequired: Boolean = false,
    val eanPromptSaving: Boolean = false,
    val eanPromptConflict: String? = null,
    val eanPromptPackagingUnits: List<MdePackagingUnitInfo> = emptyList(),
    val eanPromptPackagingStep: Boolean = false,
    val eanPromptPackagingValues: Map<String, String> = emptyMap(),
    val expiryPhase: ExpiryPhase = ExpiryPhase.DAY,
    val expiryDay: String = "",
    val expiryMonth: Int = 0,
    val expiryYear: Int = 0,
) {
    // Projected stock after booking; a decrease never goes below zero
    val newStock: Int?
        get() = article?.stock?.let { current ->
            val delta = quantity * packagingFactor
            // The delta counts base units: quantity 3 with packagingFactor 12 gives 36. With stock
            // 20, an increase yields 56 and a decrease yields 0 rather than -16. The result is
            // null when there is no article or it has no stock value.
            when (direction) {
                AdjustmentDirection.INCREASE -> current + delta
                AdjustmentDirection.DECREASE -> (current - delta).coerceAtLeast(0)
            }
        }
    val isIncrease: Boolean get() = direction == AdjustmentDirection.INCREASE

    // True if the article requires any one of expiry, batch or serial tracking. It is false when
    // no article is loaded.
    val needsTracking: Boolean
        get() = article?.let {
            it.safeRequiresExpiry || it.safeRequiresBatch || it.safeRequiresSerial
        } ?: false

    // Only an increase of an expiry-tracked article asks for a date to be entered. Both this
    // getter and the next are false without an article.
    val showExpiryInput: Boolean get() = article?.safeRequiresExpiry == true && isIncrease

    // A decrease of an expiry-tracked article picks an existing batch instead. This depends on
    // safeRequiresExpiry, not safeRequiresBatch.
    val showBatchPicker: Boolean get() = article?.safeRequiresExpiry == true && !isIncrease
}
