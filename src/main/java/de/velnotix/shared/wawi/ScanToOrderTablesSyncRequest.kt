/*
 * Wraps the list of table entries that a single sync request carries.
 */
package de.velnotix.shared.wawi

data class ScanToOrderTablesSyncRequest(
    val tables: List<ScanToOrderTableInfo>
)
