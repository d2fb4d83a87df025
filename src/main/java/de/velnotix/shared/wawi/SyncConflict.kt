/*
 * Describes one sync conflict by entity type, id, kind and message; every field defaults to null.
 */
package de.velnotix.shared.wawi

data class SyncConflict(
    val entityType: String? = null,
    val entityId: String? = null,
    val conflictType: String? = null,
    val message: String? = null,
)
