/*
 * Carries net, tax and gross amounts for one payment method and tax rate.
 */
package de.velnotix.shared.wawi

data class PaymentTaxSummaryItem(
    val method: String,
    val rate: Double,
    val net: Double,
    val tax: Double,
    val gross: Double
)
