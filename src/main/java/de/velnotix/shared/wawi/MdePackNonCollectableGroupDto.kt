package de.velnotix.shared.wawi

/**
 * Non-collectable item group (by article) with its order positions.
 */
data class MdePackNonCollectableGroupDto(
    val articleId: String = "",
    val sku: String = "",
    val name: String = "",
    val positionCount: Int = 0,
    val totalQuantity: Double = 0.0,
    val positions: List<MdePackNonCollectablePositionDto> = emptyList(),
)
