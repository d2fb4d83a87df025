package de.velnotix.shared.wawi

/**
 * Response from WaWi API after receiving a menu sync.
 */
data class ScanToOrderMenuSyncResponse(
    val success: Boolean,
    val syncVersion: Long = 0,
    val productCount: Int = 0,
    val categoryCount: Int = 0,
    val message: String? = null,
    val imagesNeeded: List<Long> = emptyList()
)
