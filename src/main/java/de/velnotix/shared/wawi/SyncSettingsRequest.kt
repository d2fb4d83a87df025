/*
 * Carries a single required sync interval in minutes, with no default.
 */
package de.velnotix.shared.wawi

data class SyncSettingsRequest(
    val syncIntervalMinutes: Int,
)
