/*
 * Wraps a pick-list query result; by default success is false and the lists are empty.
 */
package de.velnotix.shared.wawi

data class MdePickListListResponse(
    val success: Boolean = false,
    val error: String? = null,
    val pickLists: List<MdePickListDto> = emptyList()
)
