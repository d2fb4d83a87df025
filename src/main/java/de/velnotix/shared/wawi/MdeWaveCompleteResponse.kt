/*
 * Reports the result of completing a wave: a success flag, optional error, message and status, and
 * a readyForPacking list that defaults to empty.
 */
package de.velnotix.shared.wawi

data class MdeWaveCompleteResponse(
  val success: Boolean = false,
  val error: String? = null,
  val message: String? = null,
  val waveStatus: String? = null,
  val readyForPacking: List<String> = emptyList(),
)
