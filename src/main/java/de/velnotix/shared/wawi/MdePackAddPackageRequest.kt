/*
 * Bundles optional weight, dimensions, note, photo key, carton type and package kind with item and
 * photo lists; every field has a default, so open starts false and both lists empty.
 */
package de.velnotix.shared.wawi

data class MdePackAddPackageRequest(
    val weightKg: Double? = null,
    val dimensions: MdePackDimensions? = null,
    val items: List<MdePackPackageItemDto> = emptyList(),
    val note: String? = null,
    val open: Boolean = false,
    val photoKey: String? = null,
    val photos: List<MdePackPhotoRefDto> = emptyList(),
    val cartonTypeId: String? = null,
    val packageKind: String? = null,
)
