/*
 * Bundles open stocktakes, returns, supplier orders, picklists and today's figures into one
 * dashboard response.
 */
package de.velnotix.shared.wawi

/**
 * Each section defaults to a freshly built instance rather than null.
 */
data class MdeDashboardResponse(
    val success: Boolean = false,
    val openStocktakes: MdeStocktakeSection = MdeStocktakeSection(),
    val openReturns: MdeReturnSection = MdeReturnSection(),
    val openSupplierOrders: MdeCountSection = MdeCountSection(),
    val openPicklists: MdeCountSection = MdeCountSection(),
    val today: MdeDashboardToday = MdeDashboardToday()
)
