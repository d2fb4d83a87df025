/*
 * Bundles the changes for one entity type; deleted entries carry only their String ids, and every
 * list defaults to empty.
 */
package de.velnotix.shared.wawi

data class SyncEntityChanges<T>(
    val created: List<T> = emptyList(),
    val updated: List<T> = emptyList(),
    val deleted: List<String> = emptyList()
)
