/*
 * Carries shipping methods and channel names for filtering, plus a success flag and an error text.
 */
package de.velnotix.shared.wawi

data class MdePackFilterOptionsResponse(
    val success: Boolean = false,
    val error: String? = null,
    val shippingMethods: List<MdePackShippingMethodDto> = emptyList(),
    val channels: List<String> = emptyList()
)
