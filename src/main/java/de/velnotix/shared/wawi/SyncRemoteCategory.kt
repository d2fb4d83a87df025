/*
 * One settings category with key-value settings, version and lock flag.
 */
package de.velnotix.shared.wawi

data class SyncRemoteCategory(
    val category: String,
    val settings: Map<String, Any> = emptyMap(),
    val version: Int = 0,
    val isLocked: Boolean = false
)
