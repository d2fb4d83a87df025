/*
 * Print options for an invoice; defaults give one copy at priority 5.
 */
package de.velnotix.shared.wawi

data class PosInvoiceBisprintRequest(
    val copies: Int = 1,
    val priority: Int = 5,
    val printerName: String? = null,
)
