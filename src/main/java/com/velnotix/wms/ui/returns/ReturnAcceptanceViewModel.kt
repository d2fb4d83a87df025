/*
 * Runs a three-step return-receipt wizard (IDENTIFY, DETAIL, COMPLETED) whose whole state lives in
 * one StateFlow of ReturnUiState. Camera scans, hardware scanner codes and typed input all go
 * through performLookup. performLookup acts only in IDENTIFY with an active warehouse: it finds
 * the return, loads its items and seeds one editable line per item. The line editors change
 * quantity, condition and notes by item id, and book sends those lines to the server with
 * gateway-timeout retries, moving to COMPLETED on success. While a return is loaded, photos can be
 * uploaded. startNext and goBackOneStep rebuild a fresh state.
 */
package com.velnotix.wms.ui.returns

import android.graphics.Bitmap
import android.util.Base64
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velnotix.wms.data.ScannerKeyEventCollector
import com.velnotix.wms.data.SoundFeedback
import com.velnotix.wms.data.WarehouseRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import de.velnotix.shared.scanner.BarcodeScanner
import de.velnotix.shared.scanner.ScanResult
import de.velnotix.shared.wawi.MdeReturnPhotoRequest
import de.velnotix.shared.wawi.MdeReturnReceiveLine
import de.velnotix.shared.wawi.MdeReturnReceiveRequest
import de.velnotix.shared.wawi.WaWiApiService
import de.velnotix.shared.wawi.net.retryOnGatewayTimeout
import java.io.ByteArrayOutputStream
import java.util.UUID
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@HiltViewModel
class ReturnAcceptanceViewModel @Inject constructor(
    private val scanner: BarcodeScanner,
    private val scannerKeys: ScannerKeyEventCollector,
    private val api: WaWiApiService,
    private val sounds: SoundFeedback,
    private val warehouseRepository: WarehouseRepository,
) : ViewModel() {

    /**
     * Every method writes through update or by replacing value, and the UI only reads the
     * read-only uiState view.
     */
    private val _uiState = MutableStateFlow(ReturnUiState())
    val uiState: StateFlow<ReturnUiState> = _uiState.asStateFlow()

    /**
     * Both collectors start at construction and run until viewModelScope is cancelled. Non-Success
     * camera results are dropped without feedback, and key-scanner codes are passed on untrimmed
     * because performLookup trims them itself.
     */
    init {
        scanner.scanResults
            .onEach { result ->
                if (result is ScanResult.Success) performLookup(result.barcode)
            }
            .launchIn(viewModelScope)
        scannerKeys.scans.onEach { code -> performLookup(code) }.launchIn(viewModelScope)
    }

    /**
     * Typing clears any error so that a message from an earlier lookup does not stay on screen.
     */
    fun onIdentifierInputChange(value: String) {
        _uiState.update { it.copy(identifierInput = value, errorMessage = null) }
    }

    /**
     * Blank input is ignored without feedback. The typed text stays in the field; only a
     * successful lookup empties it.
     */
    fun submitIdentifier() {
        val v = _uiState.value.identifierInput.trim()
        if (v.isBlank()) return
        performLookup(v)
    }

    private fun performLookup(query: String) {
        val q = query.trim()
        if (q.isBlank()) return
        // Scans that arrive in DETAIL or COMPLETED are ignored, so a stray scan cannot replace a
        // return that is being edited or was just booked.
        if (_uiState.value.step != ReturnStep.IDENTIFY) return
        // Ohne aktives Lager wird keine Retoure gesucht.
        val activeWarehouse = warehouseRepository.getActiveWarehouseId()
        // A null or blank id both count as no warehouse. This branch plays the error sound, unlike
        // the two not-found branches below.
        if (activeWarehouse.isNullOrBlank()) {
            sounds.error()
            _uiState.update {
                it.copy(
                    searching = false,
                    errorMessage = "Kein Lager ausgewählt — bitte oben ein Lager wählen, bevor eine Retoure angenommen wird.",
                )
            }
            return
        }
        // searching is set before the coroutine starts, so the UI shows progress at once.
        _uiState.update { it.copy(searching = true, errorMessage = null) }
        viewModelScope.launch {
            try {
                // The lookup is scoped to the active warehouse, and its summary is used only for
                // its id in the detail call.
                val lookup = api.mdeLookupReturn(
                    query = q,
                    warehouseId = activeWarehouse,
                )
                val summary = lookup.body()?.`return`
                // Any one of four conditions counts as not found: a non-2xx status, a null body,
                // success false or no return. The server's error text wins; otherwise the code is
                // shown, e.g. "Retoure nicht gefunden (HTTP 404)".
                if (!lookup.isSuccessful || lookup.body() == null || !lookup.body()!!.success || summary == null) {
                    _uiState.update {
                        it.copy(
                            searching = false,
                            errorMessage = lookup.body()?.error ?: "Retoure nicht gefunden (HTTP ${lookup.code()})",
                        )
                    }
                    return@launch
                }
                // Detail mit Items nachladen.
                val detail = api.mdeGetReturn(summary.id)
                val full = detail.body()?.`return`
                // The detail call applies the same four checks. Its failure falls back to a fixed
                // text instead of the HTTP code.
                if (!detail.isSuccessful || detail.body() == null || !detail.body()!!.success || full == null) {
                    _uiState.update {
                        it.copy(
                            searching = false,
                            errorMessage = detail.body()?.error ?: "Detail-Load fehlgeschlagen",
                        )
                    }
                    return@launch
                }
                // Each server item becomes one line. For example, conditionReceived "damaged"
                // becomes "DAMAGED", which is kept if that enum name exists. With expected 5 and
                // received 2 the line starts at 2, and with received 0 it starts at 5.
                val initialLines = full.items.map { item ->
                    // Fehlender oder unbekannter Zustand wird als GOOD vorbelegt.
                    val cond = item.conditionReceived
                        ?.let { runCatching { ReturnCondition.valueOf(it.uppercase()) }.getOrNull() }
                        ?: ReturnCondition.GOOD
                    // Wenn die Zeile bereits teilweise gebucht war (received > 0),
                    // vorbefüllen – sonst quantityExpected als Vorschlag.
                    val qtyDefault = if (item.quantityReceived > 0) item.quantityReceived else item.quantityExpected
                    // Null notes become an empty string so the editor always holds text; book
                    // turns blank notes back into null.
                    ReturnLineEdit(
                        itemId = item.id,
                        sku = item.sku,
                        name = item.name,
                        quantityExpected = item.quantityExpected,
                        quantityReceived = qtyDefault,
                        condition = cond,
                        conditionNotes = item.conditionNotes ?: "",
                    )
                }
                sounds.scanSuccess()
                // returnDetail keeps the full return, because book and uploadPhoto read its id
                // from here.
                _uiState.update {
                    it.copy(
                        step = ReturnStep.DETAIL,
                        searching = false,
                        returnDetail = full,
                        lines = initialLines,
                        identifierInput = "",
                        errorMessage = null,
                    )
                }
            } catch (e: Exception) {
                // This catch covers exceptions thrown by either call, such as network failures.
                sounds.error()
                _uiState.update {
                    it.copy(searching = false, errorMessage = "Netzwerk: ${e.message ?: "unbekannt"}")
                }
            }
        }
    }

    /**
     * delta may be negative, and the result is clamped at zero, e.g. 1 + (-3) gives 0. There is no
     * upper bound, so received may exceed expected. An unknown itemId leaves every line unchanged.
     */
    fun updateLineQuantity(itemId: String, delta: Int) {
        _uiState.update { st ->
            st.copy(lines = st.lines.map { line ->
                if (line.itemId == itemId) {
                    line.copy(quantityReceived = (line.quantityReceived + delta).coerceAtLeast(0))
                } else line
            })
        }
    }

    /**
     * The value is absolute rather than relative; a negative value is stored as 0.
     */
    fun setLineQuantity(itemId: String, value: Int) {
        _uiState.update { st ->
            st.copy(lines = st.lines.map { line ->
                if (line.itemId == itemId) line.copy(quantityReceived = value.coerceAtLeast(0))
                else line
            })
        }
    }

    /**
     * Only the matching line is copied, and all other lines keep their instances, as in the
     * quantity editors.
     */
    fun updateLineCondition(itemId: String, condition: ReturnCondition) {
        _uiState.update { st ->
            st.copy(lines = st.lines.map { line ->
                if (line.itemId == itemId) line.copy(condition = condition) else line
            })
        }
    }

    /**
     * Notes are stored as typed, blanks included; the blank-to-null step happens only when
     * booking.
     */
    fun updateLineNotes(itemId: String, notes: String) {
        _uiState.update { st ->
            st.copy(lines = st.lines.map { line ->
                if (line.itemId == itemId) line.copy(conditionNotes = notes) else line
            })
        }
    }

    /**
     * st is a snapshot, so the request is built from the lines at the moment of the call and later
     * edits are not sent. With no loaded return the call does nothing.
     */
    fun book() {
        val st = _uiState.value
        val retId = st.returnDetail?.id ?: return
        if (st.booking) return
        if (st.lines.isEmpty()) {
            _uiState.update { it.copy(errorMessage = "Keine Positionen zum Buchen") }
            return
        }
        viewModelScope.launch {
            // This info text is replaced by retry notices and cleared in every outcome.
            _uiState.update { it.copy(booking = true, errorMessage = null, infoMessage = "Buchung läuft …") }
            try {
                // Bei Gateway-Timeout wird die Buchung wiederholt
                // (siehe retryOnGatewayTimeout).
                val resp = retryOnGatewayTimeout(
                    onRetry = { attempt, max ->
                        _uiState.update {
                            // attempt and max come from retryOnGatewayTimeout and are shown as
                            // given, e.g. "erneuter Versuch 2/3".
                            it.copy(infoMessage = "Server-Zeitüberschreitung – erneuter Versuch $attempt/$max …")
                        }
                    },
                ) {
                    // Each line maps to one receive line, with the condition sent in its wire
                    // form. The warehouse id is read again at send time instead of taken from the
                    // lookup.
                    api.mdeReceiveReturn(
                        id = retId,
                        request = MdeReturnReceiveRequest(
                            items = st.lines.map { line ->
                                MdeReturnReceiveLine(
                                    id = line.itemId,
                                    quantityReceived = line.quantityReceived,
                                    conditionReceived = line.condition.wire,
                                    conditionNotes = line.conditionNotes.takeIf { it.isNotBlank() },
                                )
                            },
                            warehouseId = warehouseRepository.getActiveWarehouseId(),
                        ),
                    )
                }
                val body = resp.body()
                // Success needs both a 2xx status and success == true in the body; a 2xx with a
                // null body counts as rejected.
                if (resp.isSuccessful && body?.success == true) {
                    sounds.bookingComplete()
                    // The total sums the snapshot quantities, e.g. lines of 3, 0 and 2 give "· 5
                    // Stück". A missing returnNumber leaves a blank in the message.
                    val totalReceived = st.lines.sumOf { it.quantityReceived }
                    val returnNumber = st.returnDetail?.returnNumber ?: ""
                    _uiState.update {
                        it.copy(
                            step = ReturnStep.COMPLETED,
                            booking = false,
                            infoMessage = null,
                            lastResultSuccess = true,
                            lastResultMessage = "Retoure $returnNumber als empfangen gebucht · $totalReceived Stück",
                        )
                    }
                } else {
                    sounds.error()
                    _uiState.update {
                        // A rejected booking stays in DETAIL with the edits, with lastResultSuccess = false
                        // and the server error or HTTP code as the message, so it can be booked again.
                        it.copy(
                            booking = false,
                            infoMessage = null,
                            lastResultSuccess = false,
                            lastResultMessage = body?.error ?: "HTTP ${resp.code()}",
                        )
                    }
                }
            } catch (e: Exception) {
                // A thrown exception ends like a rejection: it stays in DETAIL with
                // lastResultSuccess false and shows the exception text or "Netzwerkfehler".
                sounds.error()
                _uiState.update {
                    it.copy(
                        booking = false,
                        infoMessage = null,
                        lastResultSuccess = false,
                        lastResultMessage = e.message ?: "Netzwerkfehler",
                    )
                }
            }
        }
    }

    /**
     * The whole state is replaced, which drops the return, lines, messages and photo count.
     */
    fun startNext() {
        _uiState.value = ReturnUiState()
    }

    /**
     * Zur vorherigen Wizard-Stufe zurück: Detail und Completed setzen auf
     * Identify zurück, auf Identify bleibt der Zustand unverändert.
     */
    fun goBackOneStep() {
        _uiState.update {
            when (it.step) {
                ReturnStep.IDENTIFY -> it
                // Leaving DETAIL discards unbooked edits and the photo count without any server
                // call.
                ReturnStep.DETAIL -> ReturnUiState()
                ReturnStep.COMPLETED -> ReturnUiState()
            }
        }
    }

    /**
     * Lädt ein Foto zur aktuell geöffneten Retoure hoch, optional einer
     * Position ([returnItemId]) zugeordnet.
     */
    fun uploadPhoto(
        bitmap: Bitmap,
        returnItemId: String? = null,
        imageType: String = "general",
        description: String? = null,
    ) {
        // Without a loaded return the call does nothing. Uploads work in DETAIL and in COMPLETED,
        // because returnDetail survives booking until a reset.
        val retId = _uiState.value.returnDetail?.id ?: return
        viewModelScope.launch {
            _uiState.update { it.copy(errorMessage = null, uploadingPhoto = true) }
            try {
                // The bitmap is compressed as JPEG at quality 85 and encoded as base64 without
                // line breaks, on the IO dispatcher.
                val base64 = withIo {
                    ByteArrayOutputStream().use { baos ->
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, baos)
                        Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP)
                    }
                }
                // Eine Operations-ID für alle Wiederholungen dieses Uploads.
                val requestId = UUID.randomUUID().toString()
                // No onRetry is passed here, so retries change no info text.
                val resp = retryOnGatewayTimeout {
                    api.mdeUploadReturnPhoto(
                        id = retId,
                        request = MdeReturnPhotoRequest(
                            imageData = "data:image/jpeg;base64,$base64",
                            imageType = imageType,
                            returnItemId = returnItemId,
                            description = description,
                            clientRequestId = requestId,
                        ),
                    )
                }
                val body = resp.body()
                if (resp.isSuccessful && body?.success == true) {
                    // The count is read from the current state inside update, e.g. 2 becomes 3
                    // with "Foto hochgeladen (3)".
                    _uiState.update {
                        it.copy(
                            uploadingPhoto = false,
                            photoUploadCount = it.photoUploadCount + 1,
                            infoMessage = "Foto hochgeladen (${it.photoUploadCount + 1})",
                        )
                    }
                } else {
                    // A failed upload keeps the count and plays no sound, unlike a failed booking.
                    _uiState.update {
                        it.copy(
                            uploadingPhoto = false,
                            errorMessage = "Foto-Upload: ${body?.error ?: "HTTP ${resp.code()}"}",
                        )
                    }
                }
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(
                        uploadingPhoto = false,
                        errorMessage = "Netzwerk: ${e.message ?: "unbekannt"}",
                    )
                }
            }
        }
    }

    // Führt [block] auf dem IO-Dispatcher aus.
    private suspend fun <T> withIo(block: () -> T): T =
        withContext(Dispatchers.IO) { block() }
}
