/*
 * Bridges the barcode scanner to the scan screen by folding the scanner's state and scan streams,
 * plus the results of user-triggered commands, into one ScanUiState flow. Two collectors started
 * in init mirror the scanner state and react to each scan with a sound and a state update. Each
 * public command method launches in viewModelScope and passes the scanner's result to
 * handleScannerResult. All writes go through update on the shared _uiState, so concurrent
 * coroutines never overwrite each other's fields.
 */
package com.velnotix.wms.ui.scan

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velnotix.wms.data.SoundFeedback
import de.velnotix.shared.scanner.BarcodeScanner
import de.velnotix.shared.scanner.BluetoothScannerDevice
import de.velnotix.shared.scanner.ScanMode
import de.velnotix.shared.scanner.ScanResult
import de.velnotix.shared.scanner.ScannerResult
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@dagger.hilt.android.lifecycle.HiltViewModel
class ScanViewModel @Inject constructor(
    private val scanner: BarcodeScanner,
    private val sounds: SoundFeedback
) : ViewModel() {

    /**
     * Single source of truth: only this class writes it, and callers see the read-only uiState
     * view.
     */
    private val _uiState = MutableStateFlow(ScanUiState())
    val uiState: StateFlow<ScanUiState> = _uiState.asStateFlow()

    init {
        scanner.scannerState
            .onEach { state -> _uiState.update { it.copy(scannerState = state) } }
            .launchIn(viewModelScope)
        scanner.scanResults
            .onEach { result ->
                when (result) {
                    is ScanResult.Success -> {
                        sounds.scanSuccess()
                        // A successful scan also clears any earlier error, while the Error branch
                        // below keeps lastScan, so the last good barcode stays visible.
                        _uiState.update { it.copy(lastScan = result.barcode, error = null) }
                    }
                    is ScanResult.Error -> {
                        sounds.error()
                        _uiState.update { it.copy(error = result.message) }
                    }
                    // Cancelled scans change nothing and play no sound.
                    ScanResult.Cancelled -> Unit
                }
            }
            .launchIn(viewModelScope)
    }

    fun initialize() {
        viewModelScope.launch { handleScannerResult(scanner.initialize()) }
    }

    fun discover() {
        viewModelScope.launch {
            val devices = scanner.discoverBluetoothScanners()
            // Replaces the previous device list rather than appending to it.
            _uiState.update { it.copy(discoveredDevices = devices) }
        }
    }

    fun connect(device: BluetoothScannerDevice) {
        viewModelScope.launch { handleScannerResult(scanner.connectBluetoothScanner(device)) }
    }

    fun startScanning() {
        viewModelScope.launch { handleScannerResult(scanner.startScanning(ScanMode.CONTINUOUS)) }
    }

    fun stopScanning() {
        viewModelScope.launch { handleScannerResult(scanner.stopScanning()) }
    }

    private fun handleScannerResult(result: ScannerResult) {
        when (result) {
            // Only success clears requiredPermission, so an Error leaves a pending permission
            // request in place.
            ScannerResult.Success -> _uiState.update { it.copy(error = null, requiredPermission = null) }
            is ScannerResult.Error -> _uiState.update { it.copy(error = result.message) }
            is ScannerResult.RequiresPermission -> _uiState.update {
                it.copy(requiredPermission = result.permission)
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
    }
}
