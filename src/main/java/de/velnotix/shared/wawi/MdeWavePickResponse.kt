/*
 * Holds the result of a wave pick; every field has a default, so an empty instance is
 * unsuccessful, with zero counts, empty lists and null optional values.
 */
package de.velnotix.shared.wawi

data class MdeWavePickResponse(
  val success: Boolean = false,
  val error: String? = null,
  val message: String? = null,
  val bookedQuantity: Int = 0,
  val distribution: List<MdeWaveDistributionDto> = emptyList(),
  val completedOrders: List<String> = emptyList(),
  val openPositionCount: Int = 0,
  val pickedUnits: Int = 0,
  val totalUnits: Int = 0,
  val waveCompleted: Boolean = false,
  val knownLots: List<MdeExpiryLotDto> = emptyList(),
  val quantityOpen: Int? = null,
)
