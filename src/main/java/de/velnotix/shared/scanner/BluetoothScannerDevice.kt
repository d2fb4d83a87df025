package de.velnotix.shared.scanner

/**
 * represents a discovered bluetooth scanner device
 */
data class BluetoothScannerDevice(
    val address: String,
    val name: String,
    val deviceClass: Int,
    val bondState: Int,
    val rssi: Int = 0,
    val isConnected: Boolean = false,
)
