/*
 * Carries warehouses with a success flag and error text; the defaults describe a failed, empty
 * result.
 */
package de.velnotix.shared.wawi

data class MdeWarehouseListResponse(
  val success: Boolean = false,
  val warehouses: List<MdeWarehouse> = emptyList(),
  val error: String? = null,
)
