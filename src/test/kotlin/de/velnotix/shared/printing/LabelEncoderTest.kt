/*
 * Encodes label documents into printer bytes, ZPL through ZplLabelEncoder and ESC/POS through
 * EscPosLabelEncoder. The output is checked for the commands it must contain.
 */
package de.velnotix.shared.printing

import org.junit.Assert.assertTrue
import org.junit.Test

class LabelEncoderTest {
    private val doc = LabelDocument(
        LabelSize.SHELF_STANDARD,
        listOf(LabelBlock.Text("Schraube M4", fontSize = 10), LabelBlock.Barcode("4006381333931", BarcodeKind.EAN13)),
        copies = 2,
    )

    @Test
    fun twoBlockDocumentEncodesToZpl() {
        val zpl = String(ZplLabelEncoder().encode(doc), Charsets.UTF_8)
        // ^CI28 selects UTF-8 field data, followed by the width and length for SHELF_STANDARD.
        assertTrue(zpl.startsWith("^XA^CI28^PW480^LL320"))
        assertTrue(zpl.endsWith("^XZ"))
        assertTrue(zpl.contains("^PQ2"))
        assertTrue(zpl.contains("^FO20,10^AAN,30,21^FH\\^FDSchraube M4^FS"))
        // The EAN-13 barcode has module width 2 and height 80, with its text line printed below.
        assertTrue(zpl.contains("^FO20,48^BY2^BEN,80,Y,N^FH\\^FD4006381333931^FS"))
    }

    @Test
    fun code39KeepsItsCheckDigitSlot() {
        val zpl = String(ZplLabelEncoder().encode(doc.copy(blocks = listOf(LabelBlock.Barcode("AB-1", BarcodeKind.CODE39)))))
        // The N after the orientation is the mod-43 check digit flag, which keeps its place before
        // the height.
        assertTrue(zpl.contains("^B3N,N,80,Y,N^FH\\^FDAB-1^FS"))
    }

    @Test
    fun caretAndTildeInTextAreSentAsHexInsteadOfCommands() {
        val zpl = String(ZplLabelEncoder().encode(doc.copy(blocks = listOf(LabelBlock.Text("Maß 3^4~5")))), Charsets.UTF_8)
        // ^FH\ makes backslash the hex escape, so ^ is sent as \5E and ~ as \7E.
        assertTrue(zpl, zpl.contains("^FH\\^FDMaß 3\\5E4\\7E5^FS"))
    }

    @Test
    fun escPosDocumentCarriesBarcodeAndCut() {
        val bytes = EscPosLabelEncoder().encode(
            LabelDocument(LabelSize.PRICE_SMALL, listOf(LabelBlock.Text("A"), LabelBlock.Barcode("123"), LabelBlock.QrCode("X", 3)))
        )
        val hex = bytes.joinToString("") { "%02X".format(it) }
        assertTrue(hex.startsWith("1B40")) // ESC @
        assertTrue(hex.contains("1D21111B4500410A1D21001B4500")) // size 2x, bold off, "A", LF, resets
        assertTrue(hex.contains("1D68501D77021D6B4905" + "7B42313233")) // height, width, GS k 73, "{B123"
        assertTrue(hex.contains("1D286B0400314132001D286B0300314303")) // QR model 2, size 3
        // The length bytes 04 00 count the three header bytes plus the one byte of "X".
        assertTrue(hex.contains("1D286B0400315030" + "58" + "1D286B0300315130")) // store "X", print
        assertTrue(hex.endsWith("1B64041D5600")) // feed 4, cut
    }
}
