package de.velnotix.shared.wawi

/**
 * Request for pulling sync data.
 */
data class SyncPullRequest(
    val deviceId: String,
    val lastSyncAt: String? = null,
    val entities: List<String> = listOf(
        "articles",
        "customers",
        "stock",
        "settings",
        "discounts",
        "promotions",
        "voucherTemplates",
        "vouchers",
        "favorites",
        "remoteSettings",
        "bisCalc",
        "loyalty",
    ),
    val deviceName: String? = null,
    val deviceModel: String? = null,
    val skipImages: Boolean = false,
    /** Page size for paginated pulls. */
    val limit: Int? = null,
    /** Cursor for the next page. */
    val cursor: String? = null,
)
