/*
 * Compresses the bitmap to JPEG at quality 80 and returns the bytes as single-line Base64.
 */
package com.velnotix.wms.ui.packing

import android.graphics.Bitmap
import android.util.Base64
import java.io.ByteArrayOutputStream

internal fun encodeBase64(bmp: Bitmap): String = ByteArrayOutputStream().use { os ->
    bmp.compress(Bitmap.CompressFormat.JPEG, 80, os)
    Base64.encodeToString(os.toByteArray(), Base64.NO_WRAP)
}
