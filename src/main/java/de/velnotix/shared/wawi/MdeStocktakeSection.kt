/*
 * Group of dashboard stocktakes. The count is its own field, not derived from items, and it
 * defaults to zero with an empty list.
 */
package de.velnotix.shared.wawi

data class MdeStocktakeSection(
    val count: Int = 0,
    val items: List<MdeDashboardStocktake> = emptyList()
)
