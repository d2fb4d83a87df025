package de.velnotix.shared.printing

/**
 * One visual element on a generated label.
 *
 * All dimensions in [LabelDocument] are in millimetres.
 */
sealed class LabelBlock {

    /** Plain text line. */
    data class Text(
        val value: String,
        val fontSize: Int = 12,
        val bold: Boolean = false
    ) : LabelBlock()

    /** Barcode of [data], encoded as [type]. */
    data class Barcode(
        val data: String,
        val type: BarcodeKind = BarcodeKind.CODE128
    ) : LabelBlock()

    /** QR code of [data]. [size] is the printer-defined module size. */
    data class QrCode(
        val data: String,
        val size: Int = 4
    ) : LabelBlock()

    /** Vertical gap (in mm) between blocks. */
    data class Spacer(val mm: Int) : LabelBlock()
}
