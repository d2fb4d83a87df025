/*
 * One order position, with its quantity and reference, in a non-collectable article group.
 */
package de.velnotix.shared.wawi

/**
 * Every field defaults to empty or zero when omitted.
 */
data class MdePackNonCollectablePositionDto(
    val orderItemId: String = "",
    val quantity: Double = 0.0,
    val refersTo: String = "",
)
