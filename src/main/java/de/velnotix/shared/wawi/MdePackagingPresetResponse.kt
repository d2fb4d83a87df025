/*
 * Pairs a success flag with a list of presets; when omitted, these default to false and an empty
 * list.
 */
package de.velnotix.shared.wawi

data class MdePackagingPresetResponse(
    val success: Boolean = false,
    val presets: List<MdePackagingPreset> = emptyList()
)
