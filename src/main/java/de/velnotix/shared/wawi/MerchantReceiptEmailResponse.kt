/*
 * Result of sending a receipt email; defaults to unsuccessful without error text.
 */
package de.velnotix.shared.wawi

data class MerchantReceiptEmailResponse(
  val success: Boolean = false,
  val error: String? = null,
)
