package com.velnotix.wms.data.printing

import android.content.Context
import android.util.Base64

import dagger.hilt.android.qualifiers.ApplicationContext

import de.velnotix.shared.printing.BluetoothLabelTransport
import de.velnotix.shared.printing.NetworkLabelTransport
import de.velnotix.shared.printing.UsbLabelTransport

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Druckt Versandlabels/Paketscheine über den EINGERICHTETEN Etikettendrucker
 * (Einstellungen in "label_printer_prefs").
 */
@Singleton
class LabelPrinter @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    /** Druckt ALLE übergebenen Labels nacheinander an denselben Drucker.
     *  Leere Liste = keine Labels erzeugt → `null`. */
    suspend fun printAll(labelsBase64: List<String>): String? {
        if (labelsBase64.isEmpty()) return null
        var last: String? = null
        val failures = mutableListOf<String>()
        // Labels go out one after another in list order; every result other than PRINTED is kept.
        // With three labels the caller gets "3 Versandlabel gedruckt" only when every call succeeded.
        labelsBase64.forEach { val r = printRaw(it); last = r; if (r != PRINTED) failures += r }
        // Bei Multi-Paket: klare Gesamt-Quittung statt nur dem letzten Etikett.
        if (labelsBase64.size > 1 && failures.isNotEmpty()) {
            return "${labelsBase64.size - failures.size} von ${labelsBase64.size} Versandlabel gedruckt; " +
                failures.distinct().joinToString("; ")
        }
        return if (labelsBase64.size > 1) "${labelsBase64.size} Versandlabel gedruckt" else last
    }

    /** Druckt genau EIN Base64-kodiertes Label; unlesbare Daten ergeben eine
     *  Hinweismeldung statt eines Fehlers. */
    suspend fun printRaw(base64: String): String {
        val bytes = try {
            // Malformed Base64 makes decode throw IllegalArgumentException. This is answered with
            // a message string, not rethrown.
            Base64.decode(base64, Base64.DEFAULT)
        } catch (e: Exception) {
            return "Label erstellt — Druckdaten unlesbar"
        }
        return sendBytes(bytes)
    }

    /** Sendet beliebige ZPL-Bytes an den eingerichteten Drucker. Keine
     *  Drucker-Konfig → höflicher Non-Blocker statt Fehler. */
    suspend fun sendBytes(bytes: ByteArray): String {
        val prefs = context.getSharedPreferences("label_printer_prefs", Context.MODE_PRIVATE)
        // The stored text is compared directly. A missing entry, or any value other than "USB" or
        // "BLUETOOTH", selects the network printer.
        val transport = when (prefs.getString("printer_transport", "NETWORK")) {
            "USB" -> {
                val vid = prefs.getInt("printer_usb_vid", 0)
                val pid = prefs.getInt("printer_usb_pid", 0)
                // Only the vendor id must be set here. A product id of 0 is passed on unchanged.
                if (vid == 0) return NO_PRINTER
                UsbLabelTransport(context, vid, pid)
            }
            "BLUETOOTH" -> {
                val mac = prefs.getString("printer_bt_mac", "").orEmpty()
                if (mac.isBlank()) return NO_PRINTER
                BluetoothLabelTransport(context, mac)
            }
            else -> {
                val host = prefs.getString("printer_host", "").orEmpty()
                if (host.isBlank()) return NO_PRINTER
                NetworkLabelTransport(host, prefs.getInt("printer_port", 9100))
            }
        }
        // Senden läuft auf dem IO-Dispatcher, nie im Main-Thread.
        return withContext(Dispatchers.IO) { transport.send(bytes) }
            .fold(
                onSuccess = { PRINTED },
                onFailure = { e -> "Drucker: ${e.message ?: "unbekannt"}" },
            )
    }

    private companion object {
        const val PRINTED = "gedruckt"
        const val NO_PRINTER = "Label erstellt — kein Etikettendrucker am Gerät eingerichtet"
    }
}
