/*
 * Holds one promotion as an immutable value for a sync push. It carries a local id and an optional
 * remote id; only localId and name have no default.
 */
package de.velnotix.shared.wawi

/**
 * Quantities default to one each, and validity dates stay as nullable strings; no field is checked
 * here, so any value passes through unchanged.
 */
data class SyncPushPromotion(
    val localId: String,
    val wawiId: String? = null,
    val name: String,
    val description: String? = null,
    val triggerMode: String = "SAME_ARTICLE",
    val buyQuantity: Int = 1,
    val getQuantity: Int = 1,
    val triggerProductWawiId: String? = null,
    val freeProductWawiId: String? = null,
    val triggerCategoryWawiId: String? = null,
    val freeItemSelection: String = "SAME",
    val chargeDepositOnFreeItem: Boolean = true,
    val maxApplicationsPerSale: Int? = null,
    val isActive: Boolean = true,
    val validFrom: String? = null,
    val validUntil: String? = null
)
