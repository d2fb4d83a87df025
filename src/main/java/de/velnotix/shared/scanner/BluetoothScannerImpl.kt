package de.velnotix.shared.scanner

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Bluetooth-Integration für externe Barcode-Scanner
 * 
 * Implementiert Bluetooth SPP (Serial Port Profile) für den Empfang von
 * Barcode-Daten von Handscannern.
 */
@Singleton
class BluetoothScannerImpl @Inject constructor(
    @ApplicationContext private val context: Context
) : BarcodeScanner {

    companion object {
        private const val TAG = "BluetoothScanner"
        /**
         * This is the maximum number of bytes per read. Longer barcodes arrive over several reads
         * and are joined in partialBarcode.
         */
        private const val SCAN_BUFFER_SIZE = 1024
        private const val CONNECTION_TIMEOUT = 10000L // 10 Sekunden
    }

    private val bluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
    private var bluetoothSocket: BluetoothSocket? = null
    private var currentDevice: BluetoothScannerDevice? = null
    private var scannerJob: Job? = null
    
    // State Management
    private val _scannerState = MutableStateFlow(ScannerState.DISCONNECTED)
    override val scannerState: StateFlow<ScannerState> = _scannerState.asStateFlow()
    
    private val _currentScannerType = MutableStateFlow(ScannerType.BLUETOOTH_HANDHELD)
    override val currentScannerType: StateFlow<ScannerType> = _currentScannerType.asStateFlow()
    
    /**
     * There is no replay or buffer, so emit suspends until every current collector has taken the
     * result. Results emitted with no collector are lost.
     */
    private val _scanResults = MutableSharedFlow<ScanResult>()
    override val scanResults: SharedFlow<ScanResult> = _scanResults.asSharedFlow()
    
    // Settings
    private var currentSettings = ScannerSettings()
    private var currentScanMode = ScanMode.SINGLE
    
    // Bluetooth SPP UUID für Standard-Scanner
    private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    override suspend fun initialize(): ScannerResult {
        return try {
            if (bluetoothAdapter == null) {
                return ScannerResult.Error("Bluetooth ist auf diesem Gerät nicht verfügbar")
            }
            
            if (!bluetoothAdapter.isEnabled) {
                return ScannerResult.Error("Bluetooth ist nicht aktiviert")
            }
            
            if (!hasBluetoothPermissions()) {
                return ScannerResult.RequiresPermission(getRequiredBluetoothPermission())
            }
            
            // No socket is opened here. CONNECTED is set only when a scanner socket is already
            // connected; otherwise connectBluetoothScanner sets it.
            if (bluetoothSocket?.isConnected == true) {
                _scannerState.value = ScannerState.CONNECTED
            }
            ScannerResult.Success
        } catch (e: Exception) {
            _scannerState.value = ScannerState.ERROR
            ScannerResult.Error("Fehler bei Scanner-Initialisierung: ${e.message}", e)
        }
    }

    override suspend fun discoverBluetoothScanners(): List<BluetoothScannerDevice> {
        // Missing permissions give an empty list, not an error, so callers cannot tell this apart
        // from having no paired scanners.
        if (!hasBluetoothPermissions()) return emptyList()
        
        val scanners = mutableListOf<BluetoothScannerDevice>()
        
        try {
            bluetoothAdapter?.bondedDevices?.forEach { device ->
                if (isScannerDevice(device)) {
                    scanners.add(
                        BluetoothScannerDevice(
                            address = device.address,
                            name = device.name ?: "Unbekannter Scanner",
                            deviceClass = device.bluetoothClass.deviceClass,
                            bondState = device.bondState,
                            isConnected = isDeviceBonded(device)
                        )
                    )
                }
            }
        } catch (e: SecurityException) {
            // Permission fehlt - bisher gefundene Scanner zurückgeben
        }
        
        // After a SecurityException, the scanners found before it are still returned.
        return scanners
    }

    override suspend fun connectBluetoothScanner(device: BluetoothScannerDevice): ScannerResult {
        if (!hasBluetoothPermissions()) {
            return ScannerResult.RequiresPermission(getRequiredBluetoothPermission())
        }
        
        return withContext(Dispatchers.IO) {
            try {
                _scannerState.value = ScannerState.CONNECTING
                
                // Bestehende Verbindung schließen
                bluetoothSocket?.close()
                
                val bluetoothDevice = bluetoothAdapter?.getRemoteDevice(device.address)
                if (bluetoothDevice == null) {
                    return@withContext ScannerResult.Error("Bluetooth-Gerät nicht gefunden")
                }
                
                // Socket erstellen und verbinden
                bluetoothSocket = bluetoothDevice.createRfcommSocketToServiceRecord(SPP_UUID)
                
                // A blocking connect ignores coroutine cancellation, so the socket is closed when
                // the timeout expires, which makes connect fail.
                val socket = bluetoothSocket
                val timeoutJob = launch {
                    delay(CONNECTION_TIMEOUT)
                    socket?.close()
                }
                try {
                    socket?.connect()
                } finally {
                    timeoutJob.cancel()
                }
                
                currentDevice = device
                _scannerState.value = ScannerState.CONNECTED
                
                ScannerResult.Success
                
            } catch (e: Exception) {
                // Any failure, including the timeout, drops the socket and leaves ERROR, so
                // startScanning refuses until a new connect succeeds.
                _scannerState.value = ScannerState.ERROR
                bluetoothSocket?.close()
                bluetoothSocket = null
                
                ScannerResult.Error("Verbindung fehlgeschlagen: ${e.message}", e)
            }
        }
    }

    override suspend fun startScanning(mode: ScanMode): ScannerResult {
        // Only CONNECTED is accepted. A second start while SCANNING, or any start after ERROR, is
        // rejected until the state changes.
        if (_scannerState.value != ScannerState.CONNECTED) {
            return ScannerResult.Error("Scanner ist nicht verbunden")
        }
        
        currentScanMode = mode
        
        return try {
            _scannerState.value = ScannerState.SCANNING
            
            // Scanner-Loop starten
            scannerJob?.cancel()
            // The loop runs in its own IO scope, detached from the caller. The previous job is
            // cancelled first; a loop blocked in its read still takes the next data before it
            // ends, as only closing the socket would end that read.
            scannerJob = CoroutineScope(Dispatchers.IO).launch {
                startScanningLoop()
            }
            
            ScannerResult.Success
        } catch (e: Exception) {
            _scannerState.value = ScannerState.ERROR
            ScannerResult.Error("Fehler beim Starten des Scans: ${e.message}", e)
        }
    }

    override suspend fun stopScanning(): ScannerResult {
        return try {
            // Cancelling the loop leaves the socket open, so scanning can be restarted without
            // reconnecting.
            scannerJob?.cancel()
            scannerJob = null
            
            if (_scannerState.value == ScannerState.SCANNING) {
                _scannerState.value = ScannerState.CONNECTED
            }
            
            ScannerResult.Success
        } catch (e: Exception) {
            ScannerResult.Error("Fehler beim Stoppen des Scans: ${e.message}", e)
        }
    }

    override suspend fun switchScannerType(type: ScannerType): ScannerResult {
        _currentScannerType.value = type
        return ScannerResult.Success
    }

    override suspend fun configureScannerSettings(settings: ScannerSettings): ScannerResult {
        currentSettings = settings
        return ScannerResult.Success
    }

    override suspend fun cleanup() {
        try {
            // The loop is stopped before the socket is closed, so the loop's job is already
            // cancelled when its read fails and no error is emitted.
            stopScanning()
            bluetoothSocket?.close()
            bluetoothSocket = null
            currentDevice = null
            _scannerState.value = ScannerState.DISCONNECTED
        } catch (e: Exception) {
            // Cleanup-Fehler ignorieren
        }
    }

    /**
     * Haupt-Loop für kontinuierliches Scannen über Bluetooth
     */
    private suspend fun startScanningLoop() {
        val buffer = ByteArray(SCAN_BUFFER_SIZE)
        var lastScanTime = 0L
        val partialBarcode = StringBuilder()
        
        try {
            // The input stream is left open when the loop ends, so the socket stays usable for
            // the next scan. cleanup or a new connect closes it.
            bluetoothSocket?.inputStream?.let { inputStream ->
                while (currentCoroutineContext().isActive && _scannerState.value == ScannerState.SCANNING) {
                    try {
                        val bytesRead = inputStream.read(buffer)
                        if (bytesRead > 0) {
                            val receivedData = String(buffer, 0, bytesRead)
                            partialBarcode.append(receivedData)
                            while (partialBarcode.isNotEmpty() && partialBarcode[0].isWhitespace()) {
                                partialBarcode.deleteCharAt(0)
                            }
                            
                            // Prüfe ob vollständiger Barcode empfangen wurde (endet mit Newline, Carriage Return oder Suffix)
                            var completeBarcode = extractCompleteBarcode(partialBarcode.toString())
                            
                            while (completeBarcode != null) {
                                val currentTime = System.currentTimeMillis()
                                // A barcode is dropped if it arrives within duplicateScanDelay ms
                                // of the last emitted one. For example, with a delay of 500, a
                                // scan at 1400 after one at 1000 gives 400, which is not > 500, so
                                // it is dropped. lastScanTime starts at 0, so the first scan
                                // passes.
                                if (currentTime - lastScanTime > currentSettings.duplicateScanDelay) {
                                    val barcodeFormat = detectBarcodeFormat(completeBarcode)
                                    _scanResults.emit(ScanResult.Success(completeBarcode, barcodeFormat, currentTime))
                                    lastScanTime = currentTime
                                    
                                    if (currentScanMode == ScanMode.SINGLE) {
                                        // stopScanning cancels this loop's own job and moves the
                                        // state back to CONNECTED. The break and the loop condition
                                        // then end the loop before any further suspension, so SINGLE
                                        // mode yields exactly one emitted barcode per start.
                                        stopScanning()
                                        break
                                    }
                                }
                                // The barcode and its terminator are removed even when the barcode
                                // was dropped as a duplicate, so a suppressed scan is not matched
                                // again. Data after the terminator is kept for the next barcode.
                                partialBarcode.delete(0, terminatorEnd(partialBarcode.toString()))
                                completeBarcode = extractCompleteBarcode(partialBarcode.toString())
                            }
                        }
                    } catch (e: Exception) {
                        // Errors are reported only while the job is still active. A read that
                        // fails because stopScanning or cleanup cancelled the loop produces no
                        // ScanResult.Error.
                        if (currentCoroutineContext().isActive) {
                            _scannerState.value = ScannerState.ERROR
                            _scanResults.emit(ScanResult.Error("Scanner-Fehler: ${e.message}", e))
                        }
                        break
                    }
                }
            }
        } catch (e: Exception) {
            if (currentCoroutineContext().isActive) {
                _scannerState.value = ScannerState.ERROR
                _scanResults.emit(ScanResult.Error("Scanner-Verbindungsfehler: ${e.message}", e))
            }
        }
    }

    /**
     * Extrahiert vollständige Barcodes aus dem empfangenen Datenstrom
     */
    private fun extractCompleteBarcode(data: String): String? {
        // Verschiedene Barcode-Abschluss-Zeichen prüfen
        val suffixIndex = findTerminator(data)?.first ?: -1
        
        if (suffixIndex >= 0) {
            var barcode = data.substring(0, suffixIndex).trim()
            
            // Präfix entfernen
            if (currentSettings.scanPrefix.isNotEmpty() && barcode.startsWith(currentSettings.scanPrefix)) {
                // The prefix is removed at most once, after trimming. For example, with prefix "]"
                // the text " ]123" becomes "123".
                barcode = barcode.substring(currentSettings.scanPrefix.length)
            }
            
            // A terminator at the start of the data gives an empty barcode, which is reported as
            // null rather than "".
            return if (barcode.isNotEmpty()) barcode else null
        }
        
        return null
    }

    /** Start index and length of the barcode terminator in [data], or null if none has arrived. */
    private fun findTerminator(data: String): Pair<Int, Int>? = when {
        // '\n' is checked before '\r', and scanSuffix only when neither is present. For
        // example, "ABC\r\n" splits at index 4, giving "ABC\r", which trims to "ABC".
        data.contains('\n') -> data.indexOf('\n') to 1
        data.contains('\r') -> data.indexOf('\r') to 1
        currentSettings.scanSuffix.isNotEmpty() && data.contains(currentSettings.scanSuffix) ->
            data.indexOf(currentSettings.scanSuffix) to currentSettings.scanSuffix.length
        else -> null
    }

    /**
     * Returns the index just past the terminator that extractCompleteBarcode uses, including any
     * whitespace that directly follows it.
     */
    private fun terminatorEnd(data: String): Int {
        var end = findTerminator(data)?.let { (index, length) -> index + length } ?: data.length
        while (end < data.length && data[end].isWhitespace()) end++
        return end
    }

    /**
     * Erkennt das Barcode-Format basierend auf der Barcode-Länge und dem Inhalt
     */
    private fun detectBarcodeFormat(barcode: String): BarcodeFormat {
        return when {
            // The format is guessed from length and digits only; no check digit is verified. For
            // example, a 13-digit numeric value is EAN_13 and a 12-digit one is UPC_A.
            barcode.length == 13 && barcode.all { it.isDigit() } -> BarcodeFormat.EAN_13
            barcode.length == 8 && barcode.all { it.isDigit() } -> BarcodeFormat.EAN_8
            barcode.length == 12 && barcode.all { it.isDigit() } -> BarcodeFormat.UPC_A
            barcode.length == 8 && barcode.all { it.isDigit() } -> BarcodeFormat.UPC_E
            // This accepts only digits, uppercase letters and - . space $ / + %. For example,
            // "ABC-123" is CODE_39, while anything with lowercase letters falls through to
            // CODE_128.
            barcode.matches(Regex("^[0-9A-Z\\-\\. $\\/\\+%]+$")) -> BarcodeFormat.CODE_39
            else -> BarcodeFormat.CODE_128 // Fallback - CODE_128 unterstützt die meisten ASCII-Zeichen
        }
    }

    /**
     * Prüft ob ein Bluetooth-Gerät ein Scanner ist
     */
    private fun isScannerDevice(device: BluetoothDevice): Boolean {
        val deviceClass = device.bluetoothClass.deviceClass
        val name = device.name?.uppercase() ?: ""
        
        // Handscanner-Geräteklassen
        val scannerClasses = setOf(
            1344, // Peripheral - Keyboard
            1408, // Peripheral - Pointing
            1472  // Peripheral - Keyboard/Pointing
        )
        
        // Bekannte Scanner-Namen
        val scannerNames = setOf(
            "SCANNER", "BARCODE", "HONEYWELL", "ZEBRA", "DATALOGIC", "SOCKET",
            "OPTICON", "CIPHERLAB", "NEWLAND", "INATECK"
        )
        
        // Either test is enough. A device named "My Barcode Reader" matches through "BARCODE"
        // after uppercasing, whatever its class.
        return scannerClasses.contains(deviceClass) || 
               scannerNames.any { name.contains(it) }
    }

    /**
     * Prüft ob ein Gerät gekoppelt ist
     */
    private fun isDeviceBonded(device: BluetoothDevice): Boolean {
        return try {
            // This reports the bond state, not an open link. A SecurityException is treated as not
            // connected.
            device.bondState == BluetoothDevice.BOND_BONDED
        } catch (e: SecurityException) {
            false
        }
    }

    private fun hasBluetoothPermissions(): Boolean {
        // On API 31 and later, the runtime permissions BLUETOOTH_CONNECT and BLUETOOTH_SCAN are
        // required. Older levels use BLUETOOTH and BLUETOOTH_ADMIN.
        val requiredPermissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            listOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        } else {
            listOf(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN)
        }
        
        return requiredPermissions.all { permission ->
            ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
        }
    }

    private fun getRequiredBluetoothPermission(): String {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                Manifest.permission.BLUETOOTH_SCAN
            } else {
                Manifest.permission.BLUETOOTH_CONNECT
            }
        } else {
            Manifest.permission.BLUETOOTH
        }
    }


}
