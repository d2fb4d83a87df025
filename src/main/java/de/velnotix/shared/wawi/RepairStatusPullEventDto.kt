/*
 * Pulled counterpart of RepairStatusEventDto, whose createdAt falls back to 0L when absent.
 */
package de.velnotix.shared.wawi

data class RepairStatusPullEventDto(
    val stage: String? = null,
    val customerNote: String? = null,
    val createdAt: Long = 0L
)
