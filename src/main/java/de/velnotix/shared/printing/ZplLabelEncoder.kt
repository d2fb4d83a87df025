package de.velnotix.shared.printing

/**
 * Übersetzt ein [LabelDocument] in eine ZPL-II-Roh-Zeichenfolge (als
 * UTF-8-[ByteArray]) für Zebra-/kompatible ZPL-Thermodrucker.
 *
 * Liefert reines ZPL (^XA...^XZ) ohne Übertragungshülle — die liegt in
 * [LabelTransport]-Implementierungen ([NetworkLabelTransport],
 * [UsbLabelTransport]).
 *
 * @param dotsPerMm Druckdichte des Ziel-Druckers: 8 ≙ 203 dpi (Standard),
 *   12 ≙ 300 dpi, 24 ≙ 600 dpi. Steuert die Umrechnung von
 *   [LabelSize.widthMm]/[LabelSize.heightMm] in Punktkoordinaten für
 *   ZPL `^PW` (Druckbreite) und `^LL` (Etikettenlänge).
 */
class ZplLabelEncoder(private val dotsPerMm: Int = 8) : LabelEncoder {

    override fun encode(document: LabelDocument): ByteArray = buildZpl(document).toByteArray(Charsets.UTF_8)

    private fun buildZpl(doc: LabelDocument): String = buildString {
        // A 50 mm label at 8 dots/mm gives 400 dots.
        val widthDots = doc.size.widthMm * dotsPerMm
        val heightDots = doc.size.heightMm * dotsPerMm
        append("^XA")
        append("^CI28")
        append("^PW$widthDots")
        append("^LL$heightDots")
        append("^LH0,0")
        // Zero or negative copies still print one label.
        append("^PQ${doc.copies.coerceAtLeast(1)}")

        var y = 10 // aktuelle Druckposition in Punkten, wird nach jedem Block fortgeschrieben
        val leftMargin = 20
        for (block in doc.blocks) {
            when (block) {
                is LabelBlock.Text -> {
                    // Schrifthöhe in Punkten: fontSize * 3, mindestens 20;
                    // Zeichenbreite 70 % der Höhe.
                    val px = (block.fontSize * 3).coerceAtLeast(20)
                    val fontCode = if (block.bold) "0" else "A"
                    append("^FO$leftMargin,$y")
                    // fontSize 10 gives height 30 and width 21. fontSize 5 gives 15, raised to 20,
                    // with width 14.
                    append("^A${fontCode}N,${px},${px * 7 / 10}")
                    append("^FH\\^FD${zplEscape(block.value)}^FS")
                    y += px + 8
                }
                is LabelBlock.Barcode -> {
                    val barHeight = 80
                    val zplType = when (block.type) {
                        BarcodeKind.CODE128 -> "^BCN"
                        BarcodeKind.CODE39 -> "^B3N,N"
                        BarcodeKind.EAN13 -> "^BEN"
                        BarcodeKind.EAN8 -> "^B8N"
                    }
                    append("^FO$leftMargin,$y")
                    // ^BY2 sets the narrow bar module width to 2 dots.
                    append("^BY2")
                    append("$zplType,$barHeight,Y,N")
                    append("^FH\\^FD${zplEscape(block.data)}^FS")
                    // The advance of 110 dots leaves room below the 80-dot bars for the printed
                    // interpretation line.
                    y += barHeight + 30
                }
                is LabelBlock.QrCode -> {
                    append("^FO$leftMargin,$y")
                    // ^BQ — QR-Code-Modell 2, automatische Eingabemethode.
                    append("^BQN,2,${block.size.coerceIn(1, 10)}")
                    // LA selects error-correction level L with automatic data input.
                    append("^FH\\^FDLA,${zplEscape(block.data)}^FS")
                    // Size 4 advances 100 dots.
                    y += (block.size * 20) + 20
                }
                is LabelBlock.Spacer -> {
                    // 3 mm at 8 dots/mm moves down 24 dots.
                    y += block.mm * dotsPerMm
                }
            }
        }
        append("^XZ")
    }

    /**
     * Maskiert die ZPL-Steuerzeichen `\`, `^` und `~` als Hex-Folgen
     * (`\5C`, `\5E`, `\7E`) für ein mit `^FH\` eingeleitetes Feld.
     */
    private fun zplEscape(value: String): String = value
        .replace("\\", "\\5C")
        .replace("^", "\\5E")
        .replace("~", "\\7E")
}
