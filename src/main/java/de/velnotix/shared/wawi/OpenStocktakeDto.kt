/*
 * Describes one open stocktake with its warehouse, dates, notes and counting progress.
 */
package de.velnotix.shared.wawi

/**
 * Only stocktakeId is required; the item counts default to 0, usesStorageLocations to false and
 * all other fields to null.
 */
data class OpenStocktakeDto(
    val stocktakeId: String,
    val stocktakeNumber: String? = null,
    val type: String? = null,
    val status: String? = null,
    val countBasis: String? = null,
    val articleSelection: String? = null,
    val totalItems: Int = 0,
    val countedItems: Int = 0,
    val scheduledDate: String? = null,
    val dueDate: String? = null,
    val note: String? = null,
    val warehouseId: String? = null,
    val warehouseName: String? = null,
    val usesStorageLocations: Boolean = false
)
