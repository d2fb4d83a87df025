/*
 * Carries image data as a required string, plus an optional slot and client request id.
 */
package de.velnotix.shared.wawi

data class MdePackPhotoRequest(
    val imageData: String,
    val slot: Int? = null,
    val clientRequestId: String? = null
)
