/*
 * Result of minting a pairing token; success is required, while token, expiry and error default to
 * null.
 */
package de.velnotix.shared.wawi

data class MintPairingTokenResponse(
  val success: Boolean,
  val pairingToken: String? = null,
  val expiresAt: String? = null,
  val error: String? = null,
)
