/*
 * Wraps a list of cash movement requests so they travel as one batch.
 */
package de.velnotix.shared.wawi

data class CashMovementBatchRequest(
    val movements: List<CashMovementSyncRequest>
)
