package com.velnotix.wms.ui.packing

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.util.Base64
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velnotix.wms.data.printing.LabelPrinter
import de.velnotix.shared.printing.BitmapZplEncoder
import de.velnotix.shared.wawi.MdePackCompleteResponse
import de.velnotix.shared.wawi.WaWiApiService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import java.io.File

class PackViewModel(
    private val api: WaWiApiService,
    private val labelPrinter: LabelPrinter,
    private val context: Context,
    initialOrderId: String? = null
) : ViewModel() {

    private val _uiState = MutableStateFlow(PackUiState(orderId = initialOrderId))

    fun printPackageLabel(index: Int) {
        // Without an order ID this does nothing.
        val orderId = _uiState.value.orderId ?: return
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, error = null, message = null) }
            try {
                val resp = api.getMdePackPackageLabel(orderId, index)
                val body = resp.body()
                if (resp.isSuccessful && body != null && body.success && !body.labelBase64.isNullOrBlank()) {
                    // A missing format is treated as PDF.
                    val msg = printLabelBytes(body.labelBase64!!, body.labelFormat ?: "pdf")
                    _uiState.update { it.copy(isLoading = false, message = "Packstück $index: $msg") }
                } else {
                    _uiState.update { it.copy(isLoading = false, error = serverText(resp, body?.error, "Etikett konnte nicht erzeugt werden")) }
                }
            } catch (e: Exception) {
                _uiState.update { it.copy(isLoading = false, error = e.message ?: "Netzwerkfehler") }
            }
        }
    }

    // Druckt Etikett-Bytes. PDF wird lokal auf eine Bitmap gerendert (PdfRenderer) und über
    // BitmapZplEncoder in ZPL umgewandelt. Bei rohem ZPL senden wir direkt.
    private suspend fun printLabelBytes(base64: String, format: String): String {
        val bytes = try {
            Base64.decode(base64, Base64.DEFAULT)
        } catch (e: Exception) {
            // Bad Base64 becomes a status message instead of an exception, so it reaches message,
            // not error.
            return "Druckdaten unlesbar"
        }
        // Any format other than "pdf" is sent to the printer unchanged.
        if (!format.equals("pdf", ignoreCase = true)) {
            // Rohes ZPL
            return labelPrinter.sendBytes(bytes)
        }
        // PDF lokal rendern → ZPL-Grafik
        val bitmap = withContext(Dispatchers.IO) {
            renderPdfToBitmap(bytes)
        } ?: return "Etikett erstellt — PDF konnte nicht aufbereitet werden"
        val zpl = try {
            BitmapZplEncoder.encode(bitmap)
        } catch (e: Exception) {
            return "Etikett erstellt — Umwandlung fehlgeschlagen: ${e.message ?: "unbekannt"}"
        } finally {
            // Runs on every path, including the early return from the catch, so the bitmap is
            // freed whether encoding succeeds or fails.
            bitmap.recycle()
        }
        return labelPrinter.sendBytes(zpl)
    }

    // Rendert die erste Seite eines PDF-Byte-Arrays auf eine Bitmap (für ZPL-Grafik).
    // PdfRenderer braucht eine Datei → temporär in den Cache schreiben. Seitenmaße sind in
    // PDF-Punkten (72/Zoll) → auf ~203 dpi (Druckerauflösung) hochskalieren für scharfe Schrift.
    private fun renderPdfToBitmap(pdfBytes: ByteArray): Bitmap? {
        var tmp: File? = null
        var pfd: ParcelFileDescriptor? = null
        var renderer: PdfRenderer? = null
        var page: PdfRenderer.Page? = null
        return try {
            tmp = File.createTempFile("packlabel", ".pdf", context.cacheDir)
            tmp.writeBytes(pdfBytes)
            pfd = ParcelFileDescriptor.open(tmp, ParcelFileDescriptor.MODE_READ_ONLY)
            renderer = PdfRenderer(pfd)
            // An empty PDF yields null, which the caller reports as a preparation failure.
            if (renderer.pageCount == 0) return null
            page = renderer.openPage(0)
            val scale = 203f / 72f   // PDF-Punkte → ~203 dpi Druckerauflösung
            // A 288 × 432 pt page (4 × 6 in) becomes 812 × 1218 px. Both sides are kept at least
            // 1.
            val w = (page.width * scale).toInt().coerceAtLeast(1)
            val h = (page.height * scale).toInt().coerceAtLeast(1)
            val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            // Fills the bitmap with white first, so parts the PDF leaves undrawn come out white
            // rather than transparent.
            Canvas(bmp).drawColor(Color.WHITE)
            page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT)
            bmp
        } catch (e: Exception) {
            null
        } finally {
            // Closing goes page, then renderer, then descriptor, and each close is guarded so one
            // failure still lets the rest close and the temp file be deleted.
            try { page?.close() } catch (_: Exception) {}
            try { renderer?.close() } catch (_: Exception) {}
            try { pfd?.close() } catch (_: Exception) {}
            tmp?.delete()
        }
    }

    fun reprint() {
        // Reprinting works only once a result exists.
        val result = _uiState.value.result ?: return
        viewModelScope.launch {
            val msg = printAllLabels(result)
            _uiState.update { it.copy(message = msg) }
        }
    }
}
