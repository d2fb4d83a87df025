/*
 * Immutable snapshot of the scan screen: scanner state, found devices, last barcode, latest error
 * and any permission still needed.
 */
package com.velnotix.wms.ui.scan

import de.velnotix.shared.scanner.BluetoothScannerDevice
import de.velnotix.shared.scanner.ScannerState

data class ScanUiState(
    val scannerState: ScannerState = ScannerState.DISCONNECTED,
    val discoveredDevices: List<BluetoothScannerDevice> = emptyList(),
    val lastScan: String? = null,
    val error: String? = null,
    val requiredPermission: String? = null
)
