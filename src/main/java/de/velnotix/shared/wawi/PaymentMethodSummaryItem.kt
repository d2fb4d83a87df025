/*
 * Summary row pairing a payment method name with a count and an amount.
 */
package de.velnotix.shared.wawi

data class PaymentMethodSummaryItem(
    val method: String,
    val count: Int,
    val amount: Double
)
