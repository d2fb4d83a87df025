/*
 * Records a batch's stock; every field has a default, and quantity starts at zero.
 */
package de.velnotix.shared.wawi

data class MdeWarehouseBatch(
  val batchNumber: String? = null,
  val expiryDate: String? = null,
  val quantity: Int = 0,
)
