/*
 * Bundles one print job's id, document type, copy number, pixel and paper sizes, and a string
 * payload.
 */
package de.velnotix.shared.wawi

data class PrintJobDto(
    val id: String,
    val documentType: String,
    val copyNumber: Int,
    val widthPx: Int,
    val heightPx: Int,
    val paperWidthMm: Int,
    val payloadPngBase64: String,
)
