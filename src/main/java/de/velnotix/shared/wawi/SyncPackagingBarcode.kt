/*
 * Pairs an ean with a quantity, one by default, and a label.
 */
package de.velnotix.shared.wawi

data class SyncPackagingBarcode(
    val ean: String,
    val quantity: Double = 1.0,
    val label: String = ""
)
