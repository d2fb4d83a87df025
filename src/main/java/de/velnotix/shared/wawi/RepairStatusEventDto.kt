/*
 * One repair stage entry, with an optional customer note and a required creation timestamp.
 */
package de.velnotix.shared.wawi

data class RepairStatusEventDto(
    val stage: String,
    val customerNote: String? = null,
    val createdAt: Long
)
