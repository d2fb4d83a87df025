/*
 * Wraps a printer list that defaults to empty rather than null.
 */
package de.velnotix.shared.wawi

data class BISPrintPrintersResponse(
    val success: Boolean = false,
    val printers: List<BISPrintPrinterDto> = emptyList()
)
