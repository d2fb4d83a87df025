/*
 * Pairs a success flag and optional error text with the picking lists.
 */
package de.velnotix.shared.wawi

data class MdePickingListsResponse(
    val success: Boolean = false,
    val error: String? = null,
    val lists: List<MdePickingListDto> = emptyList(),
)
