/*
 * Upload result; the constructor defaults productId to 0 and imageUrl and message to null.
 */
package de.velnotix.shared.wawi

data class ScanToOrderImageUploadResponse(
    val success: Boolean,
    val imageUrl: String? = null,
    val productId: Long = 0,
    val message: String? = null
)
