/*
 * Identifies a photo by key and slot, where slot defaults to 1, with an optional title.
 */
package de.velnotix.shared.wawi

data class MdePackPhotoDto(
    val key: String = "",
    val slot: Int = 1,
    val title: String? = null
)
