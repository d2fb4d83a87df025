/*
 * Groups sync push results by category into seven lists, each empty by default, so a missing
 * category needs no null check.
 */
package de.velnotix.shared.wawi

/**
 * Stock movements use SyncStockResult; every other category uses SyncResultItem.
 */
data class SyncPushResults(
    val sales: List<SyncResultItem> = emptyList(),
    val customers: List<SyncResultItem> = emptyList(),
    val stockMovements: List<SyncStockResult> = emptyList(),
    val articles: List<SyncResultItem> = emptyList(),
    val discounts: List<SyncResultItem> = emptyList(),
    val vouchers: List<SyncResultItem> = emptyList(),
    val deletedCategories: List<SyncResultItem> = emptyList()
)
