/*
 * Email request for a merchant receipt; recipient, subject and body are required.
 */
package de.velnotix.shared.wawi

data class MerchantReceiptEmailRequest(
  val to: String,
  val subject: String,
  val body: String,
  val receiptNumber: String? = null,
  val companyName: String? = null,
)
