/*
 * Summarizes one stocktake with counts, status and dates held as strings; all fields have
 * defaults, allowing a no-argument constructor.
 */
package de.velnotix.shared.wawi

data class MdeDashboardStocktake(
    val stocktakeId: String = "",
    val stocktakeNumber: String? = null,
    val type: String? = null,
    val status: String? = null,
    val countBasis: String? = null,
    val totalItems: Int = 0,
    val countedItems: Int = 0,
    val dueDate: String? = null,
    val warehouseName: String? = null
)
