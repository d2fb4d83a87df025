package de.velnotix.shared.wawi

/**
 * Server → Waiter: Check-in token result.
 */
data class CustomerCheckinResponse(
    val success: Boolean = false,
    val url: String? = null,
    val shortCode: String? = null,
    val validUntil: String? = null,
    val customerName: String? = null,
    val customerNumber: String? = null,
    val error: String? = null,
    val message: String? = null
)
