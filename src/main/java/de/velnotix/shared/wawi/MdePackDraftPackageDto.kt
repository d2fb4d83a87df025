/*
 * Describes one package being packed: optional weight and dimensions, its items, a note, an open
 * flag and photos.
 */
package de.velnotix.shared.wawi

/**
 * itemCount and unitCount are stored values, not computed from items.
 */
data class MdePackDraftPackageDto(
    val index: Int = 0,
    val weightKg: Double? = null,
    val dimensions: MdePackDimensions? = null,
    val items: List<MdePackPackageItemDto> = emptyList(),
    val itemCount: Int = 0,
    val unitCount: Int = 0,
    val note: String? = null,
    val isOpen: Boolean = false,
    val photoKey: String? = null,
    val photos: List<MdePackPhotoDto> = emptyList()
)
