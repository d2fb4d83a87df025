/*
 * Connects BluetoothScannerImpl to a Robolectric shadow device and feeds one CR LF terminated read
 * into its socket. It checks that exactly this barcode is emitted as an EAN-13 scan.
 */
package de.velnotix.shared.scanner

import android.Manifest
import java.util.UUID
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

@RunWith(RobolectricTestRunner::class)
class BluetoothScannerImplTest {
    @Test
    fun crLfTerminatedReadYieldsOneBarcode() = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        // Both Bluetooth permissions are granted first, as connecting and scanning on current
        // Android need them.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        val scanner = BluetoothScannerImpl(app)
        val address = "00:11:22:33:44:55"
        assertEquals(ScannerResult.Success, scanner.connectBluetoothScanner(BluetoothScannerDevice(address, "Scanner", deviceClass = 1344, bondState = 12)))
        assertEquals(ScannerResult.Success, scanner.startScanning(ScanMode.SINGLE))

        // UNDISPATCHED puts the collector in place before the bytes are written, and the timeout
        // fails the test instead of letting it hang.
        val result = async(start = CoroutineStart.UNDISPATCHED) { withTimeout(5000) { scanner.scanResults.first() } }
        // Robolectric hands every RFCOMM request the same socket, so this is the one the scanner reads.
        val socket = ShadowBluetoothDevice.newInstance(address).createRfcommSocketToServiceRecord(UUID.randomUUID())
        shadowOf(socket).inputStreamFeeder.apply { write("4006381333931\r\n".toByteArray()); flush() }

        val scan = result.await() as ScanResult.Success
        // The CR LF is dropped, and the 13 digits come back as EAN_13.
        assertEquals("4006381333931" to BarcodeFormat.EAN_13, scan.barcode to scan.format)
        scanner.cleanup()
    }
}
