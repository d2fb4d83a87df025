/*
 * One skipped order's identifiers, reason and resolution; every field may be null.
 */
package de.velnotix.shared.wawi

data class MdeWaveSkippedDto(
  val orderId: String? = null,
  val orderNumber: String? = null,
  val reason: String? = null,
  val message: String? = null,
  val resolution: String? = null,
)
