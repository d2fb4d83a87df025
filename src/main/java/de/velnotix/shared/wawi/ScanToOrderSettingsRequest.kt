package de.velnotix.shared.wawi

/**
 * Scan-to-Order Einstellungen senden.
 */
data class ScanToOrderSettingsRequest(
    val restaurantCode: String,
    val restaurantName: String,
    val isEnabled: Boolean,
    val menuOnly: Boolean = false,
    val tableOrdering: Boolean = true,
    val pickupOrdering: Boolean = true,
    val deliveryOrdering: Boolean = true,
    val languages: List<String>,
    val autoSendToKitchen: Boolean,
    val requireWaiterConfirmation: Boolean,
    val maxItemsPerOrder: Int,
    val showImages: Boolean = true,
    val showDescriptions: Boolean = true,

    // All-you-can-eat (AYCE)
    val ayceEnabled: Boolean = false,
    val ayceProductId: Long? = null,
    val ayceDurationMinutes: Int = 90,
    val ayceSurchargeAmount: Double = 5.0,
    val ayceSurchargeIntervalMinutes: Int = 15,
    val ayceIncludedCategoryIds: List<Long>? = null,

    // ── Design / Branding ──
    val colorPrimary: String? = null,
    val colorAccent: String? = null,
    val colorBackground: String? = null,
    val colorText: String? = null,
    val colorPreset: String? = null,
)
