package de.velnotix.shared.wawi

/**
 * Scan-to-Order: Status-Änderung.
 */
data class ScanToOrderStatusUpdateRequest(
    val status: String,
    val reason: String? = null,
)
