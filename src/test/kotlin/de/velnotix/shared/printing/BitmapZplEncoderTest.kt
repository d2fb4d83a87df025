/*
 * Encodes a tiny bitmap into a ZPL graphic label and compares the exact output.
 */
package de.velnotix.shared.printing

import android.graphics.Bitmap
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BitmapZplEncoderTest {
    @Test
    fun bitmapBecomesGfaLabel() {
        val bitmap = Bitmap.createBitmap(10, 2, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        bitmap.setPixel(0, 0, Color.BLACK)
        bitmap.setPixel(9, 1, Color.BLACK)
        val zpl = String(BitmapZplEncoder.encode(bitmap, copies = 3, darknessOpt = 40), Charsets.US_ASCII)
        // At 10 pixels wide, each row packs into 2 bytes, and 2 rows make 4 bytes. Pixel (0,0)
        // sets 0x80 in byte one, and pixel (9,1) sets 0x40 in byte four.
        assertEquals("^XA^LH0,0^MD30^FO0,0^GFA,4,4,2,80000040^FS^PQ3^XZ", zpl)
    }
}
