/*
 * Describes a raw print job; copies defaults to one when omitted.
 */
package de.velnotix.shared.wawi

data class BISPrintRawJobRequest(
    val printerName: String,
    val content: String,
    val contentType: String,
    val title: String,
    val copies: Int = 1
)
