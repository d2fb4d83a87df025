/*
 * Holds the stocktaking screen's state as one value made of vals. It covers an ERP stocktake flow
 * (open stocktakes, selection, items, per-item count inputs), a storage location picker and a free
 * stock count without an ERP stocktake. The computed properties derive mode, current item, tallies
 * and position from `selected`, `items` and `currentIndex`, so they always match the instance they
 * are read from.
 */
package com.velnotix.wms.ui.stocktake

import de.velnotix.shared.wawi.MdeArticleLookup
import de.velnotix.shared.wawi.OpenStocktakeDto
import de.velnotix.shared.wawi.StockCountLocationArticle
import de.velnotix.shared.wawi.StocktakeSettingsDto

/**
 * The defaults form the initial state: step SELECT, nothing selected, no items, and a
 * `currentIndex` of -1, which means no item is open.
 */
data class StocktakeUiState(
    val step: StocktakeStep = StocktakeStep.SELECT,
    // ERP-Inventur
    val stocktakes: List<OpenStocktakeDto> = emptyList(),
    val loadingOpen: Boolean = false,
    val selected: OpenStocktakeDto? = null,
    val settings: StocktakeSettingsDto = StocktakeSettingsDto(),
    val items: List<StocktakeItemEdit> = emptyList(),
    val loadingItems: Boolean = false,
    val saving: Boolean = false,
    // Laufender Zählablauf
    val currentIndex: Int = -1,
    val countStep: CountStep = CountStep.ARTICLE,
    val scanInput: String = "",
    val quantityInput: String = "",
    val batchInput: String = "",        // Chargen-Zählung
    val expiryInput: String = "",       // Chargen-Zählung: MHD
    val serialInput: String = "",       // Seriennummern-Modus
    val collectedSerials: List<String> = emptyList(),
    val collectedBatches: List<CountedBatch> = emptyList(),
    val secondCountInput: String = "",
    val pendingQuantity: Int? = null,
    val activeCountFactor: Double = 1.0,
    val showIncompleteWarning: Boolean = false,
    val completedStatus: String? = null,
    // Lagerort-Auswahl
    val availableLocations: List<StorageLocationOption> = emptyList(),
    val loadingLocations: Boolean = false,
    val showLocationPicker: Boolean = false,
    val locationSearch: String = "",
    // Freie Bestandsaufnahme (ohne ERP-Inventur)
    val freeStep: FreeStep = FreeStep.ENTRY,
    val freeArticle: MdeArticleLookup? = null,
    val resolving: Boolean = false,
    // Gezielte Lagerort-Inventur (alle Artikel eines Lagerorts)
    val freeLocationCode: String? = null,
    val freeLocationArticles: List<StockCountLocationArticle> = emptyList(),
    val freeLocationListIndex: Int = 0,
    val freeBooking: Boolean = false,
    val infoMessage: String? = null,
    val errorMessage: String? = null
) {
    // ERP mode depends only on `selected` being non-null.
    val isErpStocktake: Boolean get() = selected != null
    // `getOrNull` returns null for the initial -1 or for any index past the list, so readers get
    // null instead of an exception.
    val currentItem: StocktakeItemEdit? get() = items.getOrNull(currentIndex)
    // Together with `openItemCount` this always sums to `items.size`. For example, 10 items with 3
    // counted give 3 here and 7 below.
    val countedItemCount: Int get() = items.count { it.counted }
    val openItemCount: Int get() = items.count { !it.counted }
    // True as soon as any item is dirty, whether or not it is counted.
    val hasUnsavedCounts: Boolean get() = items.any { it.dirty }
    // One-based for display: index 0 gives 1, and the initial -1 gives 0.
    val currentPosition: Int get() = if (currentIndex >= 0) currentIndex + 1 else 0
    /** Gezählt wird in einem fest gewählten Lagerort. */
    val freeInLocationMode: Boolean get() = freeLocationCode != null
}
