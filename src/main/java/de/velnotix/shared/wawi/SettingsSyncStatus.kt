/*
 * Three string lists, each empty unless given: accepted, merged and rejected.
 */
package de.velnotix.shared.wawi

data class SettingsSyncStatus(
    val accepted: List<String> = emptyList(),
    val merged: List<String> = emptyList(),
    val rejected: List<String> = emptyList()
)
