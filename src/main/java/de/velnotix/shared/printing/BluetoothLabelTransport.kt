package de.velnotix.shared.printing

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.util.Log
import java.util.UUID

/**
 * Sendet fertige Druck-Bytes per klassischem Bluetooth (RFCOMM) an einen Drucker.
 *
 * Fehler (Bluetooth aus, Adapter fehlt, unbekannte MAC) werden als [Result] zurückgegeben
 * statt geworfen – Aufrufer entscheiden über Anzeige/Log.
 */
class BluetoothLabelTransport(
    private val context: Context,
    private val macAddress: String,
) : LabelTransport {

    @SuppressLint("MissingPermission")
    override suspend fun send(bytes: ByteArray): Result<Unit> = runCatching {
        val adapter = resolveAdapter()
            ?: error("Bluetooth ist auf diesem Gerät nicht verfügbar")
        check(adapter.isEnabled) { "Bluetooth ist ausgeschaltet" }

        val device = adapter.getRemoteDevice(macAddress)
        val socket = device.createRfcommSocketToServiceRecord(SPP_UUID)
        try {
            // Laufende Discovery vor dem Verbindungsaufbau anhalten.
            try {
                adapter.cancelDiscovery()
            } catch (ignored: Throwable) {
            }
            socket.connect()
            val out = socket.outputStream
            out.write(bytes)
            out.flush()
            // Dem Drucker Zeit geben, bevor der Socket geschlossen wird.
            Thread.sleep(SETTLE_MS)
        } finally {
            try {
                socket.close()
            } catch (ignored: Throwable) {
            }
        }
    }.onFailure { Log.w(TAG, "Bluetooth-Druck fehlgeschlagen: ${it.message}") }

    private fun resolveAdapter(): BluetoothAdapter? {
        val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        manager?.adapter?.let { return it }
        @Suppress("DEPRECATION")
        return BluetoothAdapter.getDefaultAdapter()
    }

    companion object {
        private const val TAG = "BluetoothLabelTransport"

        private val SPP_UUID: UUID =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

        /** Pause nach dem Schreiben, bevor der Socket geschlossen wird. */
        private const val SETTLE_MS = 400L
    }
}
