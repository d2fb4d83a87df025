/*
 * Pairs a rate string with net, tax and gross amounts, stored as given.
 */
package de.velnotix.shared.wawi

data class TaxSummaryItem(
    val rate: String,
    val net: Double,
    val tax: Double,
    val gross: Double
)
