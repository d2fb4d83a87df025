package de.velnotix.shared.wawi

/**
 * Promotion received through the sync.
 */
data class SyncPromotion(
    val id: String,
    val name: String,
    val description: String? = null,
    val triggerMode: String = "SAME_ARTICLE",
    val buyQuantity: Int = 1,
    val getQuantity: Int = 1,
    val triggerProductWawiId: String? = null,
    val freeProductWawiId: String? = null,
    val triggerCategoryWawiId: String? = null,
    val triggerCategoryName: String? = null,
    val freeItemSelection: String = "SAME",
    val chargeDepositOnFreeItem: Boolean = true,
    val promoBasis: String? = null,
    val maxApplicationsPerSale: Int? = null,
    val isActive: Boolean = true,
    val validFrom: String? = null,
    val validUntil: String? = null,
    val updatedAt: String? = null,
)
