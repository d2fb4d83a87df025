/*
 * Holds the outcome flags of a repair status sync; both stay false unless set.
 */
package de.velnotix.shared.wawi

data class RepairStatusSyncResponse(
    val success: Boolean = false,
    val emailed: Boolean = false
)
