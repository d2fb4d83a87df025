/*
 * Refers to a photo by a required key and a slot that defaults to 1.
 */
package de.velnotix.shared.wawi

data class MdePackPhotoRefDto(
    val key: String,
    val slot: Int = 1
)
