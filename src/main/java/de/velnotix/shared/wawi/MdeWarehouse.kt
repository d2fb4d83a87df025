/*
 * Describes one warehouse; only id and name must be given, the rest have defaults.
 */
package de.velnotix.shared.wawi

data class MdeWarehouse(
  val id: String,
  val name: String,
  val code: String? = null,
  val isDefault: Boolean = false,
  val jtlWarehouseId: String? = null,
  val useStorageLocations: Boolean = false,
)
