/*
 * Keeps the state of a transfer screen between two warehouses as a single state flow that the
 * screen observes. Barcodes arrive from the camera scanner, from scanner key input or from direct
 * calls. Each barcode either adds a line with quantity one or raises the quantity of the line with
 * the same barcode. The edit methods change lines by barcode, and bookTransfer sends a snapshot of
 * the lines and both warehouses to the server in a coroutine. After success the booked quantities
 * are taken off the lines, while failure keeps every line and reports the error.
 */
package com.velnotix.wms.ui.transfer

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velnotix.wms.data.ScannerKeyEventCollector
import com.velnotix.wms.data.SoundFeedback
import dagger.hilt.android.lifecycle.HiltViewModel
import de.velnotix.shared.scanner.BarcodeScanner
import de.velnotix.shared.scanner.ScanResult
import de.velnotix.shared.wawi.MdeTransferCreateRequest
import de.velnotix.shared.wawi.MdeTransferLineRequest
import de.velnotix.shared.wawi.WaWiApiService
import de.velnotix.shared.wawi.net.retryOnGatewayTimeout
import java.util.UUID
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * ViewModel fuer Materialtransfer (Umbuchung zwischen Lagerorten).
 *
 * Scannt Barcodes automatisch hoch (gleicher Barcode = +1 Menge).
 */
@HiltViewModel
class TransferViewModel @Inject constructor(
    private val scanner: BarcodeScanner,
    private val scannerKeys: ScannerKeyEventCollector,
    private val api: WaWiApiService,
    private val sounds: SoundFeedback
) : ViewModel() {

    /**
     * Only this class writes the state, and every change goes through update, so edits made while
     * a booking runs apply to the latest state instead of being overwritten.
     */
    private val _uiState = MutableStateFlow(TransferUiState())
    val uiState: StateFlow<TransferUiState> = _uiState.asStateFlow()

    /**
     * Both collectors run in viewModelScope until the ViewModel is cleared, and both feed the same
     * addBarcode path.
     */
    init {
        scanner.scanResults
            .onEach { result ->
                if (result is ScanResult.Success) {
                    // Other scan results, such as failures, are dropped without any message.
                    addBarcode(result.barcode)
                }
            }
            .launchIn(viewModelScope)

        scannerKeys.scans
            .onEach { barcode -> addBarcode(barcode) }
            .launchIn(viewModelScope)
    }

    fun onFromWarehouseChange(value: String) {
        _uiState.update { it.copy(fromWarehouse = value, lastMessage = null) }
    }

    fun onToWarehouseChange(value: String) {
        _uiState.update { it.copy(toWarehouse = value, lastMessage = null) }
    }

    /**
     * A blank barcode is ignored before the sound plays. Any other scan sounds once, even when it
     * only raises an existing quantity. Scanning "A", "A", "B" gives lines A×2 and B×1, in
     * first-scan order.
     */
    fun addBarcode(barcode: String) {
        if (barcode.isBlank()) return
        sounds.scanSuccess()
        _uiState.update { state ->
            val existing = state.lines.indexOfFirst { it.barcode == barcode }
            val updated = if (existing >= 0) {
                state.lines.toMutableList().apply {
                    set(existing, this[existing].copy(quantity = this[existing].quantity + 1))
                }
            } else {
                state.lines + TransferLine(barcode, 1)
            }
            state.copy(lines = updated, lastMessage = "Gescannt: $barcode")
        }
    }

    /**
     * A barcode with no matching line leaves the lines unchanged, because no new line is created
     * here.
     */
    fun incrementLine(barcode: String) {
        _uiState.update { state ->
            state.copy(lines = state.lines.map { line ->
                if (line.barcode == barcode) line.copy(quantity = line.quantity + 1) else line
            })
        }
    }

    fun decrementLine(barcode: String) {
        _uiState.update { state ->
            state.copy(lines = state.lines.mapNotNull { line ->
                when {
                    line.barcode != barcode -> line
                    // A line at quantity 1 is removed instead of dropping to 0, so this path never
                    // leaves a line with a zero quantity.
                    line.quantity <= 1 -> null
                    else -> line.copy(quantity = line.quantity - 1)
                }
            })
        }
    }

    fun removeLine(barcode: String) {
        _uiState.update { state ->
            state.copy(lines = state.lines.filter { it.barcode != barcode })
        }
    }

    /**
     * Resets the warehouses and the message as well, not only the lines.
     */
    fun clearAll() {
        _uiState.update { TransferUiState() }
    }

    fun bookTransfer() {
        // This snapshot is what gets sent and later what gets subtracted, so scans that arrive
        // during the request are not part of this booking.
        val state = _uiState.value
        if (!state.canBook) return

        viewModelScope.launch {
            _uiState.update { it.copy(booking = true, lastMessage = "Buchung wird gesendet …") }

            // Created once per booking, outside the retried block, so every retry sends the same
            // clientRequestId.
            val idempotencyKey = UUID.randomUUID().toString()
            try {
                // onRetry receives the attempt number and the maximum, and only updates the shown
                // message.
                val response = retryOnGatewayTimeout(
                    onRetry = { attempt, max ->
                        _uiState.update {
                            it.copy(lastMessage = "Server-Zeitüberschreitung – erneuter Versuch $attempt/$max …")
                        }
                    }
                ) {
                    api.createMdeTransfer(
                        MdeTransferCreateRequest(
                            fromWarehouse = state.fromWarehouse.trim(),
                            toWarehouse = state.toWarehouse.trim(),
                            lines = state.lines.map { MdeTransferLineRequest(it.barcode, it.quantity) },
                            clientRequestId = idempotencyKey
                        )
                    )
                }

                val body = response.body()
                // A 2xx response alone is not enough; the body must also be present and report
                // success.
                if (response.isSuccessful && body != null && body.success) {
                    sounds.bookingComplete()
                    _uiState.update {
                        // Fresh state after success keeps both warehouses, so the next transfer
                        // between the same locations needs no re-entry. Booked quantities are
                        // removed from the lines; scans made during booking stay.
                        TransferUiState(
                            fromWarehouse = it.fromWarehouse,
                            toWarehouse = it.toWarehouse,
                            lines = it.lines.mapNotNull { line ->
                                val booked = state.lines.firstOrNull { b -> b.barcode == line.barcode }?.quantity ?: 0
                                // Example: the snapshot booked A×3 and B×1, and two more A scans
                                // during the request raised A to 5. A stays with 2, and B is
                                // dropped.
                                if (line.quantity > booked) line.copy(quantity = line.quantity - booked) else null
                            },
                            lastMessage = "Umgebucht: ${body.totalLines ?: 0} Zeilen, ${body.totalQuantity ?: 0} Stück",
                            lastTransferId = body.transferId
                        )
                    }
                } else {
                    sounds.error()
                    // Uses the server's error text when there is one, and falls back to the HTTP
                    // status code when the body or its error is missing.
                    val errorMsg = body?.error ?: "HTTP ${response.code()}"
                    _uiState.update { it.copy(booking = false, lastMessage = "Buchung fehlgeschlagen: $errorMsg") }
                }
            } catch (e: Exception) {
                sounds.error()
                // Also catches a failure after the retries are used up. Clearing booking lets
                // the user try again.
                _uiState.update { it.copy(booking = false, lastMessage = "Netzwerkfehler: ${e.message ?: "unbekannt"}") }
            }
        }
    }
}
