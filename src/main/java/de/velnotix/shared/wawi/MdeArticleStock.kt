/*
 * Holds nullable stock counts plus an optional per-warehouse breakdown.
 */
package de.velnotix.shared.wawi

data class MdeArticleStock(
    val total: Int? = null,
    val available: Int? = null,
    val orderedStock: Int? = null,
    val reservedStock: Int? = null,
    val byWarehouse: List<MdeWarehouseStock>? = null,
) {
    /**
     * Yields an empty list when byWarehouse is null, so callers can skip the null check.
     */
    val safeByWarehouse: List<MdeWarehouseStock> get() = byWarehouse ?: emptyList()
}
