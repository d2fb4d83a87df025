/*
 * Outcome for one synced item; every field is nullable and defaults null.
 */
package de.velnotix.shared.wawi

data class SyncResultItem(
    val localId: String? = null,
    val serverId: String? = null,
    val status: String? = null,
    val message: String? = null,
    val resolution: String? = null,
    val serverData: Map<String, Any>? = null
)
