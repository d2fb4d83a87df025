/*
 * Pulled repair status in which every field is nullable or defaulted, so a partial payload still
 * yields an instance, with notifyByEmail false and no events.
 */
package de.velnotix.shared.wawi

data class RepairStatusPullDto(
    val token: String? = null,
    val staffToken: String? = null,
    val orderNumber: String? = null,
    val device: String? = null,
    val stage: String? = null,
    val estimatedReadyAt: Long? = null,
    val notifyByEmail: Boolean = false,
    val updatedAt: Long? = null,
    val events: List<RepairStatusPullEventDto> = emptyList()
)
