/*
 * Reports the outcome; if omitted, table count defaults to zero and message to null.
 */
package de.velnotix.shared.wawi

data class ScanToOrderTablesSyncResponse(
    val success: Boolean,
    val tableCount: Int = 0,
    val message: String? = null
)
