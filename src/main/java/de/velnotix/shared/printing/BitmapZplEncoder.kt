package de.velnotix.shared.printing

import android.graphics.Bitmap

/**
 * Wandelt eine [Bitmap] in ZPL-Grafikdaten (Hex) für den Etikettendruck um.
 *
 * Pixel werden auf 1-bit monochrom quantisiert (Schwellwert [threshold] über die Luminanz,
 * transparente Pixel = weiß); `1` (dunkel) wird gebrannt. Ein optionaler Dunkelwert wird auf
 * -30..30 begrenzt.
 */
object BitmapZplEncoder {

    fun encode(bitmap: Bitmap, copies: Int = 1, threshold: Int = 128, darknessOpt: Int? = null): ByteArray {
        val widthPx = bitmap.width
        val heightPx = bitmap.height
        require(widthPx > 0 && heightPx > 0) { "Bitmap ohne Fläche" }

        val rowBytes = (widthPx + 7) / 8
        val totalBytes = rowBytes * heightPx

        // Eine Bitmap-Passage, 1-bit pro Pixel, MSB zuerst. `1` = brennen (dunkel).
        val pixels = IntArray(widthPx * heightPx)
        bitmap.getPixels(pixels, 0, widthPx, 0, 0, widthPx, heightPx)
        val raw = ByteArray(totalBytes)
        for (y in 0 until heightPx) {
            val rowBase = y * rowBytes
            for (x in 0 until widthPx) {
                val argb = pixels[y * widthPx + x]
                val alpha = (argb ushr 24) and 0xFF
                val r = (argb ushr 16) and 0xFF
                val g = (argb ushr 8) and 0xFF
                val b = argb and 0xFF
                // Transparente Pixel zählen als Weiß.
                val luminance = if (alpha < 16) 255 else (r * 299 + g * 587 + b * 114) / 1000
                if (luminance < threshold) {
                    raw[rowBase + (x ushr 3)] = (raw[rowBase + (x ushr 3)].toInt()
                        or (0x80 ushr (x and 7))).toByte()
                }
            }
        }

        // Hex-Dump der Rasterdaten, zwei Zeichen pro Byte.
        val hex = StringBuilder(totalBytes * 2)
        for (v in raw) {
            val i = v.toInt() and 0xFF
            hex.append(HEX_CHARS[i ushr 4]).append(HEX_CHARS[i and 0x0F])
        }

        return buildString {
            append("^XA")
            append("^LH0,0")
            if (darknessOpt != null) {
                append("^MD" + darknessOpt.coerceIn(-30, 30))
            }
            append("^FO0,0^GFA,")
            append("$totalBytes,$totalBytes,$rowBytes,")
            append(hex)
            append("^FS")
            append("^PQ" + copies.coerceAtLeast(1))
            append("^XZ")
        }.toByteArray(Charsets.US_ASCII)
    }

    private val HEX_CHARS = "0123456789ABCDEF".toCharArray()
}
