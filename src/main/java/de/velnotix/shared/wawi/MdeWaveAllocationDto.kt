/*
 * Ties a pick list item and order number to required, picked and open quantities, each of which
 * defaults to zero.
 */
package de.velnotix.shared.wawi

data class MdeWaveAllocationDto(
  val pickListItemId: String? = null,
  val orderNumber: String? = null,
  val quantityRequired: Int = 0,
  val quantityPicked: Int = 0,
  val quantityOpen: Int = 0,
)
