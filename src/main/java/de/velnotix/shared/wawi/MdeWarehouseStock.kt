/*
 * Every field, quantity included, is nullable and defaults to null, so an absent quantity stays
 * null instead of zero.
 */
package de.velnotix.shared.wawi

data class MdeWarehouseStock(
  val name: String? = null,
  val code: String? = null,
  val quantity: Int? = null,
)
