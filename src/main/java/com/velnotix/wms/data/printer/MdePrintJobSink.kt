/*
 * Turns a print job's PNG payload into ZPL bytes and sends them to the one label printer
 * configured in SharedPreferences. printJob decodes the PNG, rasterises it, frees the bitmap,
 * resolves the transport from the stored settings and sends; mapFailure sorts send failures into
 * permission problems or plain errors. Settings are read again for each job, so a changed printer
 * applies to the next job.
 */
package com.velnotix.wms.data.printer

import android.content.Context
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import android.util.Log

import com.velnotix.wms.ui.label.PrinterTransport

import dagger.hilt.android.qualifiers.ApplicationContext

import de.velnotix.shared.bisprint.PrintJob
import de.velnotix.shared.bisprint.PrintJobResult
import de.velnotix.shared.bisprint.PrintJobSink
import de.velnotix.shared.printing.BitmapZplEncoder
import de.velnotix.shared.printing.BluetoothLabelTransport
import de.velnotix.shared.printing.LabelTransport
import de.velnotix.shared.printing.NetworkLabelTransport
import de.velnotix.shared.printing.UsbLabelTransport

import javax.inject.Inject
import javax.inject.Singleton

/**
 * Mobile-seitige [PrintJobSink]-Implementierung: nimmt einen [PrintJob]
 * (PNG-Payload), rastert ihn als ZPL für den Etikettendrucker und schickt ihn
 * über den in den Einstellungen hinterlegten Transport raus.
 *
 * Der Drucker-Transport ist pro Gerät in SharedPreferences
 * ("label_printer_prefs"/[KEY_TRANSPORT], Default NETWORK) hinterlegt; es wird
 * immer der EINE konfigurierte Transport genutzt (keine Auswahl pro Job).
 */
@Singleton
class MdePrintJobSink @Inject constructor(
    @ApplicationContext private val context: Context,
) : PrintJobSink {

    /**
     * Lazy, so the preferences file is opened on the first job rather than at injection time.
     */
    private val prefs: SharedPreferences by lazy {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    override suspend fun printJob(job: PrintJob): PrintJobResult {
        // Both a thrown exception and a null result from decodeByteArray reach the Elvis branch,
        // so either one returns an Error before any encoding happens.
        val bitmap = try {
            BitmapFactory.decodeByteArray(job.payloadPng, 0, job.payloadPng.size)
        } catch (e: Exception) {
            Log.e(TAG, "PNG-Decode warf Exception für ${job.id}", e)
            null
        } ?: return PrintJobResult.Error("Ungültiger PNG-Payload (Decode lieferte null)")

        val zpl: ByteArray = try {
            BitmapZplEncoder.encode(bitmap, 1)
        } catch (e: Exception) {
            Log.e(TAG, "ZPL-Rasterung fehlgeschlagen für ${job.id}", e)
            return PrintJobResult.Error("ZPL-Rasterung fehlgeschlagen: ${e.message}")
        } finally {
            // Runs on success and on the early return from the catch block, so the bitmap is
            // always released once encoding has finished or failed.
            bitmap.recycle()
        }

        // Null here means the stored settings are incomplete, which is reported as an Error rather
        // than as RequiresPermission.
        val transport = resolveTransport() ?: return PrintJobResult.Error(
            "Kein Etikettendrucker eingerichtet — bitte im Etikettendruck-Screen konfigurieren",
        )
        val result = transport.send(zpl)
        return result.fold(
            onSuccess = { PrintJobResult.Success },
            onFailure = { e ->
                Log.w(TAG, "Drucken von Job ${job.id} fehlgeschlagen: ${e.message}")
                mapFailure(e)
            },
        )
    }

    private fun resolveTransport(): LabelTransport? {
        // Unbekannter oder fehlender Eintrag → Netzwerk als Fallback.
        val transport = runCatching {
            // valueOf throws on a name it does not know, for example "WIFI", and runCatching turns
            // that into NETWORK, just like a missing entry.
            PrinterTransport.valueOf(prefs.getString(KEY_TRANSPORT, "NETWORK") ?: "NETWORK")
        }.getOrDefault(PrinterTransport.NETWORK)
        return when (transport) {
            PrinterTransport.NETWORK -> {
                val host = prefs.getString(KEY_HOST, "").orEmpty()
                // A blank host yields no transport; an unset port falls back to 9100.
                if (host.isBlank()) null
                else NetworkLabelTransport(host, prefs.getInt(KEY_PORT, 9100))
            }
            PrinterTransport.BLUETOOTH -> {
                val mac = prefs.getString(KEY_BT_MAC, "").orEmpty()
                if (mac.isBlank()) null else BluetoothLabelTransport(context, mac)
            }
            PrinterTransport.USB -> {
                val vid = prefs.getInt(KEY_USB_VID, 0)
                val pid = prefs.getInt(KEY_USB_PID, 0)
                val name = prefs.getString(KEY_USB_NAME, "").orEmpty()
                // USB needs a stored name and at least one non-zero ID, so vid=0 with pid=0x1234
                // and a name is accepted, while a name with both IDs at 0 is not.
                if (name.isBlank() || (vid == 0 && pid == 0)) null
                else UsbLabelTransport(context, vid, pid)
            }
        }
    }

    /**
     * `SecurityException` sowie Fehlermeldungen, die "Berechtigung" oder
     * "permission" enthalten, werden zu [PrintJobResult.RequiresPermission];
     * alles andere wird zu [PrintJobResult.Error].
     */
    private fun mapFailure(throwable: Throwable): PrintJobResult {
        val msg = throwable.message.orEmpty()
        // A failure with the message "Bluetooth permission denied" counts as a permission case; an
        // IOException with no message does not.
        val permissionIsh = throwable is SecurityException ||
            msg.contains("Berechtigung", ignoreCase = true) ||
            msg.contains("permission", ignoreCase = true)
        return if (permissionIsh) {
            PrintJobResult.RequiresPermission(msg.ifBlank { "Drucker-Berechtigung fehlt" })
        } else {
            // With a blank message, the exception's simple class name becomes the text, for
            // example "IOException".
            PrintJobResult.Error(msg.ifBlank { throwable.javaClass.simpleName })
        }
    }

    companion object {
        private const val TAG = "MdePrintJobSink"
        /**
         * LabelPrinter.sendBytes reads the same file and key strings as literals, so renaming a
         * key here leaves that reader unchanged.
         */
        private const val PREFS_NAME = "label_printer_prefs"
        private const val KEY_TRANSPORT = "printer_transport"
        private const val KEY_HOST = "printer_host"
        private const val KEY_PORT = "printer_port"
        private const val KEY_BT_MAC = "printer_bt_mac"
        private const val KEY_USB_VID = "printer_usb_vid"
        private const val KEY_USB_PID = "printer_usb_pid"
        private const val KEY_USB_NAME = "printer_usb_name"
    }
}
