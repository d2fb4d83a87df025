/*
 * Holds one received return line, keyed by a required id, with quantity and condition fields that
 * default to null.
 */
package de.velnotix.shared.wawi

data class MdeReturnReceiveLine(
    val id: String,
    val quantityReceived: Int? = null,
    val conditionReceived: String? = null,
    val conditionNotes: String? = null,
)
