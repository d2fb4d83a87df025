/*
 * Carries pack orders with a success flag and error text.
 */
package de.velnotix.shared.wawi

/**
 * Defaults describe an unsuccessful, empty result.
 */
data class MdePackOrderListResponse(
    val success: Boolean = false,
    val error: String? = null,
    val orders: List<MdePackOrderDto> = emptyList(),
    val interruptedCount: Int = 0
)
