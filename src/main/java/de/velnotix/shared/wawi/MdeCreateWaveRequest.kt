package de.velnotix.shared.wawi

/**
 * Request DTO for creating a wave
 */
data class MdeCreateWaveRequest(
    val orderIds: List<String>,
    val warehouseId: String? = null,
    val containerCode: String? = null,
    val allowPartialDelivery: Boolean = false,
    val templateId: String? = null
)
