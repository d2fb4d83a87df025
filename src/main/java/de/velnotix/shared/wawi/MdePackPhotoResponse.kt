/*
 * Reports a photo result, with success and attached defaulting to false, slot to 1 and
 * packageIndex to 0.
 */
package de.velnotix.shared.wawi

data class MdePackPhotoResponse(
    val success: Boolean = false,
    val error: String? = null,
    val photoKey: String? = null,
    val slot: Int = 1,
    val title: String? = null,
    val attached: Boolean = false,
    val packageIndex: Int = 0
)
