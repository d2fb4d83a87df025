/*
 * Holds a recipient string with a count and an amount, stored as given.
 */
package de.velnotix.shared.wawi

data class TipSummaryItem(val recipient: String, val count: Int, val amount: Double)
