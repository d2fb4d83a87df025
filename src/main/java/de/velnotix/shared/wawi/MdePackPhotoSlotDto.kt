/*
 * Describes one photo slot: its number (default 1), an optional title and a required flag.
 */
package de.velnotix.shared.wawi

data class MdePackPhotoSlotDto(
    val slot: Int = 1,
    val title: String? = null,
    val required: Boolean = false,
)
