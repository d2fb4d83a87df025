/*
 * Pairs a settings category with a version number; neither field has a default.
 */
package de.velnotix.shared.wawi

data class RemoteSettingsApplied(
    val category: String,
    val version: Int
)
