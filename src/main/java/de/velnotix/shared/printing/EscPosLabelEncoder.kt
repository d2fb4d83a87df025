package de.velnotix.shared.printing

import java.io.ByteArrayOutputStream
import java.io.OutputStream

/**
 * Kodiert in (einfache) ESC/POS-Bytes.
 *
 * Eine [LabelDocument] wird [LabelDocument.copies]-mal gedruckt: jede Kopie mit Init, Inhalt,
 * Vorschub und Schnitt.
 */
class EscPosLabelEncoder : LabelEncoder {

    override fun encode(document: LabelDocument): ByteArray {
        val out = ByteArrayOutputStream()
        repeat(document.copies.coerceAtLeast(1)) {
            writeInit(out)
            document.blocks.forEach { writeBlock(out, it) }
            writeFeed(out, 4)
            writeCut(out)
        }
        return out.toByteArray()
    }

    private fun writeInit(out: OutputStream) = out.write(byteArrayOf(0x1B, 0x40)) // ESC @

    private fun writeFeed(out: OutputStream, lines: Int) =
        out.write(byteArrayOf(0x1B, 0x64, lines.toByte())) // ESC d n

    private fun writeCut(out: OutputStream) =
        out.write(byteArrayOf(0x1D, 0x56, 0x00)) // GS V 0 (Vollschnitt)

    private fun writeBlock(out: OutputStream, block: LabelBlock) {
        when (block) {
            is LabelBlock.Text -> {
                val scale = (block.fontSize.coerceIn(8, 32) / 10).coerceIn(0, 3)
                out.write(byteArrayOf(0x1D, 0x21, ((scale shl 4) or scale).toByte())) // GS ! n (Breite/Höhe)
                out.write(byteArrayOf(0x1B, 0x45, if (block.bold) 0x01 else 0x00)) // ESC E n
                out.write(block.value.toByteArray(Charsets.UTF_8))
                out.write(byteArrayOf(0x0A)) // LF
                out.write(byteArrayOf(0x1D, 0x21, 0x00)) // GS ! 0
                out.write(byteArrayOf(0x1B, 0x45, 0x00)) // ESC E 0
            }
            is LabelBlock.Barcode -> {
                // Barcode drucken: GS k m n data
                val typeByte = when (block.type) {
                    BarcodeKind.CODE128 -> 0x49  // 'I' Code128
                    BarcodeKind.CODE39 -> 0x45   // 'E' Code39
                    BarcodeKind.EAN13 -> 0x43    // 'C' EAN-13
                    BarcodeKind.EAN8 -> 0x44     // 'D' EAN-8
                }
                // Code128 (GS k 73) verlangt am Datenanfang die Zeichensatzwahl, hier {B.
                val payload = ((if (block.type == BarcodeKind.CODE128) "{B" else "") + block.data).toByteArray(Charsets.US_ASCII)
                out.write(byteArrayOf(0x1D, 0x68, 80)) // GS h n (Höhe in Punkten)
                out.write(byteArrayOf(0x1D, 0x77, 2)) // GS w n (Modulbreite)
                out.write(byteArrayOf(0x1D, 0x6B, typeByte.toByte(), payload.size.toByte()))
                out.write(payload)
            }
            is LabelBlock.QrCode -> {
                val bytes = block.data.toByteArray(Charsets.UTF_8)
                val size = block.size.coerceIn(1, 8)
                out.write(byteArrayOf(0x1D, 0x28, 0x6B, 0x04, 0x00, 0x31, 0x41, 0x32, 0x00)) // Modell 2
                out.write(byteArrayOf(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, size.toByte())) // Modulgröße
                out.write(byteArrayOf(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x45, 0x30)) // Fehlerkorrektur L
                val len = bytes.size + 3
                out.write(byteArrayOf(0x1D, 0x28, 0x6B, (len and 0xFF).toByte(), (len shr 8).toByte(), 0x31, 0x50, 0x30)) // speichern
                out.write(bytes)
                out.write(byteArrayOf(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30)) // drucken
            }
            is LabelBlock.Spacer -> {
                val dots = (block.mm * 8).coerceAtMost(255) // grobe Umrechnung bei 203dpi
                out.write(byteArrayOf(0x1B, 0x4A, dots.toByte())) // ESC J n (Papier vorschieben)
            }
        }
    }
}
