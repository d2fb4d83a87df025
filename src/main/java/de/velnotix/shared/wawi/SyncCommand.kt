package de.velnotix.shared.wawi

/**
 * Ein einzelner Sync-Befehl.
 */
data class SyncCommand(
    val id: String,
    val deviceId: String? = null,
    val command: String,
    val parameters: Map<String, Any>? = null,
    val status: String? = null,
    val createdAt: String? = null
)
