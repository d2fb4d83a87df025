/*
 * Sends a prepared byte array to a USB printer found by vendor and product ID, as one
 * LabelTransport implementation. send looks up the device, asks for permission through
 * requestPermissionBlocking only when it is missing, then picks an OUT endpoint with
 * findBulkOutEndpoint. After that it opens the device, claims the interface and writes the bytes
 * in chunks. Each error raised along this path becomes a failed Result and is logged, and the
 * interface is released and the connection closed whether or not the writes succeed.
 */
package de.velnotix.shared.printing

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import android.util.Log
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Liefert ein [ByteArray] per USB-Bulk-OUT an einen USB-Thermodrucker.
 *
 * Das Gerät wird über Vendor- und Product-ID gesucht. Bevorzugt wird ein
 * Bulk-OUT-Endpunkt an einem Interface der Class 7 "Printer", sonst die
 * erste gefundene Bulk-OUT-Endpunkt-Kombination als Fallback.
 *
 * Überträgt in Blöcken von höchstens [CHUNK_SIZE] Bytes pro
 * `bulkTransfer`-Aufruf.
 *
 * Fehlt die USB-Berechtigung, wird sie angefragt und auf einem IO-Thread auf die
 * Antwort gewartet (max. [PERMISSION_TIMEOUT_S] Sekunden).
 */
class UsbLabelTransport(
    private val context: Context,
    private val vendorId: Int,
    private val productId: Int,
) : LabelTransport {

    override suspend fun send(bytes: ByteArray): Result<Unit> = runCatching {
        val usb = context.getSystemService(Context.USB_SERVICE) as? UsbManager
            ?: error("USB-Host auf diesem Gerät nicht verfügbar")
        // If several attached devices share the same vendor and product ID, the first one the map
        // yields is used.
        val device = usb.deviceList.values.firstOrNull {
            it.vendorId == vendorId && it.productId == productId
        } ?: error("USB-Drucker nicht gefunden — Kabel verbunden?")

        // The wait of up to PERMISSION_TIMEOUT_S for the user's answer blocks an IO thread, never
        // the main thread, whose looper delivers that answer to the receiver.
        if (!usb.hasPermission(device)) {
            val granted = withContext(Dispatchers.IO) { requestPermissionBlocking(usb, device) }
            check(granted) { "USB-Berechtigung wurde nicht erteilt" }
        }

        val (iface, outEndpoint) = findBulkOutEndpoint(device)
            ?: error("Kein Drucker-Datenkanal am USB-Gerät gefunden")
        val connection = usb.openDevice(device)
            ?: error("USB-Verbindung konnte nicht geöffnet werden")
        try {
            // Passing true forces the claim, detaching a kernel driver that may already hold the
            // interface.
            check(connection.claimInterface(iface, true)) { "USB-Interface konnte nicht beansprucht werden" }
            var offset = 0
            // An empty array skips the loop, but the interface is still claimed and then released.
            while (offset < bytes.size) {
                val length = minOf(CHUNK_SIZE, bytes.size - offset)
                // For example, a 40,000-byte payload goes out as chunks of 16,384, 16,384 and
                // 7,232 bytes. A payload of at most CHUNK_SIZE bytes is passed as the original
                // array without copying.
                val chunk = if (offset == 0 && length == bytes.size) bytes
                else bytes.copyOfRange(offset, offset + length)
                val sent = connection.bulkTransfer(outEndpoint, chunk, length, WRITE_TIMEOUT_MS)
                // A negative count means the transfer failed or timed out after WRITE_TIMEOUT_MS,
                // which aborts the remaining chunks.
                check(sent >= 0) { "USB-Übertragung fehlgeschlagen — Kabel/Drucker prüfen" }
                offset += length
            }
        } finally {
            // Each cleanup call is wrapped on its own, so a failing release neither skips close
            // nor replaces an exception thrown during the transfer.
            runCatching { connection.releaseInterface(iface) }
            runCatching { connection.close() }
        }
    }.onFailure { Log.w(TAG, "USB-Druck fehlgeschlagen: ${it.message}") }

    /**
     * Durchsucht das USB-Gerät nach dem Bulk-OUT-Endpunkt des
     * Drucker-Interfaces — bevorzugt Interface Class 7 (Printer), sonst
     * irgendeine Interface-Kombination mit Bulk-OUT als Fallback.
     */
    private fun findBulkOutEndpoint(device: UsbDevice): Pair<UsbInterface, UsbEndpoint>? {
        var fallback: Pair<UsbInterface, UsbEndpoint>? = null
        for (i in 0 until device.interfaceCount) {
            val intf = device.getInterface(i)
            for (j in 0 until intf.endpointCount) {
                val ep = intf.getEndpoint(j)
                if (ep.type != UsbConstants.USB_ENDPOINT_XFER_BULK) continue
                if (ep.direction != UsbConstants.USB_DIR_OUT) continue
                val match = intf to ep
                // A printer-class match returns at once, while the fallback keeps only the
                // earliest other bulk OUT pair. For example, a vendor interface 0 and a printer
                // interface 1 yield interface 1.
                if (intf.interfaceClass == UsbConstants.USB_CLASS_PRINTER) return match
                if (fallback == null) fallback = match
            }
        }
        return fallback
    }

    private fun requestPermissionBlocking(usb: UsbManager, device: UsbDevice): Boolean {
        val latch = CountDownLatch(1)
        // The receiver writes this on the main thread, and it is read here only after the latch.
        // countDown and await make that write visible to the waiting thread.
        var granted = false
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                if (intent.action != ACTION_USB_PERMISSION) return
                granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                latch.countDown()
            }
        }
        val filter = IntentFilter(ACTION_USB_PERMISSION)
        // From Android 13, runtime receivers must declare whether they are exported; not exported
        // stops other apps from sending this action.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            context.registerReceiver(receiver, filter)
        }
        try {
            // From Android 12 the PendingIntent must be mutable so the system can add the granted
            // extra to the broadcast.
            val mutableFlag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
            val pendingIntent = PendingIntent.getBroadcast(context, 0, Intent(ACTION_USB_PERMISSION).setPackage(context.packageName), PendingIntent.FLAG_UPDATE_CURRENT or mutableFlag)
            usb.requestPermission(device, pendingIntent)
            // A timeout leaves granted false, so the method reports no permission.
            latch.await(PERMISSION_TIMEOUT_S, TimeUnit.SECONDS)
        } finally {
            runCatching { context.unregisterReceiver(receiver) }
        }
        // The answer from the broadcast is confirmed with a fresh hasPermission check.
        return granted && usb.hasPermission(device)
    }

    companion object {
        private const val TAG = "UsbLabelTransport"
        private const val ACTION_USB_PERMISSION = "de.velnotix.shared.printing.USB_PERMISSION"
        private const val CHUNK_SIZE = 16_384
        private const val WRITE_TIMEOUT_MS = 5_000
        private const val PERMISSION_TIMEOUT_S = 30L
    }
}
