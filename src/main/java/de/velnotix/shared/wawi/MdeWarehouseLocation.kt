/*
 * Describes a storage location keyed by a required code; quantity defaults to zero.
 */
package de.velnotix.shared.wawi

data class MdeWarehouseLocation(
  val code: String,
  val name: String? = null,
  val quantity: Int = 0,
)
