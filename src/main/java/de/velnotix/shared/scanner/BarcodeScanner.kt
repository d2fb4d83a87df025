package de.velnotix.shared.scanner

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * main barcode scanner interface
 */
interface BarcodeScanner {
    /**
     * flow of scan results from all sources
     */
    val scanResults: SharedFlow<ScanResult>

    /**
     * scanner state updates
     */
    val scannerState: StateFlow<ScannerState>

    /**
     * currently active scanner type
     */
    val currentScannerType: StateFlow<ScannerType>

    /**
     * initialize the scanner system
     */
    suspend fun initialize(): ScannerResult

    /**
     * start scanning with specified mode
     */
    suspend fun startScanning(mode: ScanMode = ScanMode.SINGLE): ScannerResult

    /**
     * stop all scanning activities
     */
    suspend fun stopScanning(): ScannerResult

    /**
     * switch to specific scanner type
     */
    suspend fun switchScannerType(type: ScannerType): ScannerResult

    /**
     * configure scanner settings
     */
    suspend fun configureScannerSettings(settings: ScannerSettings): ScannerResult

    /**
     * connect bluetooth scanner device
     */
    suspend fun connectBluetoothScanner(device: BluetoothScannerDevice): ScannerResult

    /**
     * discover available bluetooth scanners
     */
    suspend fun discoverBluetoothScanners(): List<BluetoothScannerDevice>

    /**
     * release all resources and connections
     */
    suspend fun cleanup()
}
