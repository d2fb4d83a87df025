/*
 * Drives the handheld's wave-picking screen: it lists waves, builds a new wave from selected
 * orders, opens a wave, picks across its combined item list, books positions and completes the
 * wave. All screen data lives in one WaveUiState held in a MutableStateFlow and is changed only
 * through copy-based updates, while the step field decides which actions take effect; onScan, for
 * example, ignores scans outside PICKING. Scans from the scanner and from its keyboard path both
 * reach onScan from the init block. Network calls run in viewModelScope, set loading or busy
 * first, and then either reload the pick plan through loadItems, move to DONE or write an error
 * message.
 */
package com.velnotix.wms.ui.wave

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.velnotix.wms.data.ScannerKeyEventCollector
import com.velnotix.wms.data.SoundFeedback
import com.velnotix.wms.data.WarehouseRepository

import de.velnotix.shared.scanner.BarcodeScanner
import de.velnotix.shared.scanner.ScanResult
import de.velnotix.shared.wawi.MdeCreateWaveRequest
import de.velnotix.shared.wawi.MdeWavePickRequest
import de.velnotix.shared.wawi.WaWiApiService
import de.velnotix.shared.wawi.net.retryOnGatewayTimeout

import java.util.UUID

import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update

/**
 * Wellen-Modus (MDE): statt Einzelauftrag ganze Wellen picken. Mehrere
 * Aufträge werden zur Welle gebündelt; gepickt wird über alle Orders zugleich.
 */
@HiltViewModel
class WaveViewModel @Inject constructor(
    private val scanner: BarcodeScanner,
    private val scannerKeys: ScannerKeyEventCollector,
    private val api: WaWiApiService,
    private val sounds: SoundFeedback,
    private val warehouseRepository: WarehouseRepository,
) : ViewModel() {

    /**
     * Only this class writes the state; the UI gets the read-only view below, so every change has
     * to go through these methods.
     */
    private val _uiState = MutableStateFlow(WaveUiState())
    val uiState: StateFlow<WaveUiState> = _uiState.asStateFlow()

    init {
        // Both collectors run as long as viewModelScope. Only ScanResult.Success is forwarded, and
        // every other scanner result is dropped without feedback.
        scanner.scanResults
            .onEach { result -> if (result is ScanResult.Success) onScan(result.barcode) }
            .launchIn(viewModelScope)
        // Scans über den Tastatur-Weg des Scanners ebenfalls verarbeiten.
        scannerKeys.scans
            .onEach { code -> onScan(code) }
            .launchIn(viewModelScope)
    }

    // --- Wellen-Liste (Landing) ---

    fun loadWaves() {
        // Skips the call while the current state still has loading set from an earlier list load.
        if (_uiState.value.loading) return
        viewModelScope.launch {
            _uiState.update { it.copy(loading = true, error = null) }
            try {
                val resp = api.getMdeWaves(warehouseRepository.getActiveWarehouseId())
                val body = resp.body()
                // Success needs both a 2xx status and success == true in the body. A null body or
                // a false flag falls into the error branch, which prefers the server's error text
                // over the generic message with the HTTP code.
                if (resp.isSuccessful && body?.success == true) {
                    _uiState.update { it.copy(loading = false, waves = body.waves) }
                } else {
                    _uiState.update {
                        it.copy(
                            loading = false,
                            error = body?.error ?: "Wellen konnten nicht geladen werden (HTTP ${resp.code()})"
                        )
                    }
                }
            } catch (e: Exception) {
                // Any exception thrown by the call or its parsing ends loading and shows the
                // exception text, or a fixed fallback when the text is null.
                _uiState.update { it.copy(loading = false, error = e.message ?: "Netzwerkfehler") }
            }
        }
    }

    /**
     * Welle öffnen: zuerst auf eine Sperre durch ein anderes Gerät prüfen, dann
     * die Welle starten und den Pick-Plan laden. Schlägt der Start fehl, wird
     * die Meldung angezeigt.
     */
    fun openWave(id: String) {
        // Checks only the list cached by the last loadWaves. A wave that is missing from that list
        // or not flagged lockedByOther goes on to the server start call.
        val locked = _uiState.value.waves.find { it.id == id && it.lockedByOther }
        if (locked != null) {
            // Fremd-Sperre vorab erkennen, ohne den Start-Call abzuwarten.
            sounds.error()
            _uiState.update {
                it.copy(error = "Welle wird gerade von ${locked.lockedByDeviceName ?: "einem anderen Gerät"} bearbeitet.")
            }
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(busy = true, error = null) }
            try {
                // Only the HTTP status of the start response is checked and its body is never
                // read. On a non-2xx status the raw error body is shown when it isn't blank.
                val start = api.startMdeWave(id)
                if (!start.isSuccessful) {
                    // Fehlertext des Servers bevorzugt anzeigen.
                    val msg = start.errorBody()?.string()?.takeIf { it.isNotBlank() }
                        ?: "Welle konnte nicht gestartet werden (HTTP ${start.code()})"
                    _uiState.update { it.copy(busy = false, error = msg) }
                    return@launch
                }
                // Resets busy itself on both of its branches. Any exception it throws is caught by
                // the handler below.
                loadItems(id)
            } catch (e: Exception) {
                _uiState.update { it.copy(busy = false, error = e.message ?: "Netzwerkfehler") }
            }
        }
    }

    // --- Gemeinsamer Pick-Plan laden ---

    private suspend fun loadItems(waveId: String) {
        // Has no try/catch of its own, so openWave, createWave and bookCurrent must catch its
        // exceptions and reset busy.
        val resp = api.getMdeWaveItems(waveId, warehouseRepository.getActiveWarehouseId())
        val body = resp.body()
        if (resp.isSuccessful && body?.success == true) {
            // Each state is built from the DTO alone, so quantity, expiry and batch entries made
            // before a reload don't carry over.
            val items = body.items.map { WaveItemState(dto = it) }
            // The first item not done becomes current. With done flags [true, false, false] the
            // index is 1; when all are done, indexOfFirst gives -1 and the index falls back to 0.
            _uiState.update {
                it.copy(
                    step = WaveStep.PICKING,
                    busy = false,
                    waveId = waveId,
                    waveNumber = body.waveNumber,
                    containerCode = body.containerCode,
                    orderCount = body.orderCount,
                    totalUnits = body.totalUnits,
                    pickedUnits = body.pickedUnits,
                    items = items,
                    // Erster noch offener Artikel.
                    currentIndex = items.indexOfFirst { s -> !s.done }.let { i -> if (i >= 0) i else 0 },
                )
            }
        } else {
            _uiState.update {
                it.copy(busy = false, error = body?.error ?: "Laufliste konnte nicht geladen werden (HTTP ${resp.code()})")
            }
        }
    }

    // --- Wellen bilden ---

    fun startCreate() {
        // Clears the selection and any skipped orders left from an earlier attempt before fresh
        // orders are requested. The old orders list stays in state until the response replaces it.
        _uiState.update { it.copy(step = WaveStep.CREATE, selectedOrderIds = emptySet(), skipped = emptyList(), error = null) }
        loadPickableOrders()
    }

    /**
     * Follows the same success and error pattern as loadWaves but has no guard against a load
     * already in flight.
     */
    private fun loadPickableOrders() {
        viewModelScope.launch {
            _uiState.update { it.copy(loading = true, error = null) }
            try {
                val resp = api.getMdePickableOrders(warehouseRepository.getActiveWarehouseId())
                val body = resp.body()
                if (resp.isSuccessful && body?.success == true) {
                    _uiState.update { it.copy(loading = false, orders = body.orders) }
                } else {
                    _uiState.update {
                        it.copy(loading = false, error = body?.error ?: "Aufträge konnten nicht geladen werden (HTTP ${resp.code()})")
                    }
                }
            } catch (e: Exception) {
                _uiState.update { it.copy(loading = false, error = e.message ?: "Netzwerkfehler") }
            }
        }
    }

    fun toggleOrder(orderId: String) {
        _uiState.update { s ->
            val sel = s.selectedOrderIds.toMutableSet()
            // remove returns false when the id was absent, so the id is added instead and each
            // call flips membership. Being a set, the selection never holds duplicates.
            if (!sel.remove(orderId)) sel.add(orderId)
            s.copy(selectedOrderIds = sel)
        }
    }

    fun createWave() {
        // The selection is copied before the coroutine starts, so toggles made during the request
        // don't change what is sent.
        val ids = _uiState.value.selectedOrderIds.toList()
        if (ids.isEmpty()) {
            sounds.error()
            _uiState.update { it.copy(error = "Bitte mindestens einen Auftrag wählen.") }
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(busy = true, error = null, skipped = emptyList()) }
            try {
                val resp = api.createMdeWave(
                    MdeCreateWaveRequest(orderIds = ids, warehouseId = warehouseRepository.getActiveWarehouseId())
                )
                val body = resp.body()
                // A non-null id is also required because the follow-up loadItems needs it.
                if (resp.isSuccessful && body?.success == true && body.id != null) {
                    sounds.scanSuccess()
                    // Direkt in den Pick-Plan der neuen Welle springen.
                    _uiState.update { it.copy(skipped = body.skipped) }
                    loadItems(body.id)
                } else {
                    sounds.error()
                    // The server's message is preferred over its error text. Skipped orders are
                    // kept on failure too, so the user can see which orders were refused.
                    _uiState.update {
                        it.copy(
                            busy = false,
                            error = body?.message ?: body?.error
                                ?: "Welle konnte nicht gebildet werden (HTTP ${resp.code()})",
                            skipped = body?.skipped ?: emptyList(),
                        )
                    }
                }
            } catch (e: Exception) {
                _uiState.update { it.copy(busy = false, error = e.message ?: "Netzwerkfehler") }
            }
        }
    }

    /** Verwirft die Liste der vom Server ausgelassenen Aufträge. */
    fun dismissSkipped() {
        _uiState.update { it.copy(skipped = emptyList()) }
    }

    // --- Gemeinsames Picken ---

    /**
     * Ordnet einen Scan der passenden Position zu: EAN einer Artikel-Position,
     * SKU oder EAN eines Verpackungs-Gebindes. Die Menge der Position wird um 1
     * erhöht, bei einem Gebinde um dessen Faktor, höchstens bis zur offenen Menge.
     */
    fun onScan(code: String) {
        val s = _uiState.value
        if (s.step != WaveStep.PICKING) return
        // Leading and trailing whitespace is removed, and a scan that ends up empty is ignored
        // without a sound.
        val needle = code.trim()
        if (needle.isEmpty()) return
        // Track a packaging-barcode match: quantity factor suggested instead of 1.
        var matchedIndex = -1
        var matchedFactor = 1
        // Items are checked in list order and the first match wins. A match is on EAN, SKU or a
        // packaging EAN, case-insensitive, and blank values never match.
        for ((i, st) in s.items.withIndex()) {
            val dto = st.dto
            val byEan = !dto.ean.isNullOrBlank() && dto.ean.equals(needle, ignoreCase = true)
            val bySku = !dto.sku.isNullOrBlank() && dto.sku.equals(needle, ignoreCase = true)
            val pkg = dto.packagingBarcodes.firstOrNull { p ->
                !p.ean.isNullOrBlank() && p.ean.equals(needle, ignoreCase = true)
            }
            // toInt truncates the factor, so 6.0 gives 6, and a factor of 0 or below is raised to
            // 1. Only a packaging match sets the factor, so a plain EAN or SKU match keeps 1.
            if (pkg != null) matchedFactor = maxOf(1, pkg.factor.toInt())
            if (byEan || bySku || pkg != null) { matchedIndex = i; break }
        }
        if (matchedIndex < 0) {
            sounds.error()
            _uiState.update { it.copy(error = "Artikel nicht in dieser Welle: $needle") }
            return
        }
        val target = s.items[matchedIndex]
        // A scan for a completed item only moves focus to it and reports the error. The quantity
        // is left unchanged.
        if (target.done) {
            sounds.error()
            _uiState.update { it.copy(currentIndex = matchedIndex, error = "${target.dto.sku}: schon vollständig gesammelt.") }
            return
        }
        sounds.scanSuccess()
        // Gebinde-Scan zählt den Faktor, sonst ein Stück pro Scan.
        val add = if (matchedFactor > 1) matchedFactor else 1
        // Empty or non-numeric input counts as 0.
        val current = target.quantityInput.toIntOrNull() ?: 0
        // The total is capped at the open quantity. With open 10 and input "7", a 6-pack scan
        // gives min(10, 13) = 10.
        val newQty = minOf(target.open, current + add)
        _uiState.update {
            it.copy(
                currentIndex = matchedIndex,
                error = null,
                hint = if (matchedFactor > 1) "${matchedFactor}er Gebinde erkannt: +$matchedFactor" else null,
                items = it.items.mapIndexed { i, st -> if (i == matchedIndex) st.copy(quantityInput = newQty.toString()) else st },
            )
        }
    }

    /**
     * Eingaben der aktuellen Position: Menge (nur Ziffern), MHD und Charge.
     */
    fun onQuantityChange(value: String) = _uiState.update {
        // Only digits are kept, so "1a2" becomes "12". The edit goes to the position at
        // currentIndex, and if no item has that index nothing changes.
        it.copy(items = it.items.mapIndexed { i, s -> if (i == it.currentIndex) s.copy(quantityInput = value.filter(Char::isDigit)) else s })
    }
    fun onExpiryChange(iso: String?) = _uiState.update {
        it.copy(items = it.items.mapIndexed { i, s -> if (i == it.currentIndex) s.copy(expiryInput = iso) else s })
    }
    fun onBatchChange(value: String) = _uiState.update {
        it.copy(items = it.items.mapIndexed { i, s -> if (i == it.currentIndex) s.copy(batchInput = value) else s })
    }

    /** Tap auf eine Listenzeile → macht sie zur aktuellen Position. */
    fun selectItem(index: Int) = _uiState.update {
        it.copy(currentIndex = index, error = null, hint = null)
    }

    /** Bucht die aktuelle Position (Pflichtmenge) ab dem Quellfach und lädt neu. */
    fun bookCurrent() {
        val s = _uiState.value
        // Returns silently when there is no current position or no open wave.
        val st = s.current ?: return
        val waveId = s.waveId ?: return
        val qty = st.quantityInput.toIntOrNull() ?: 0
        // Example: with input "5" and 3 still open, the second check rejects the booking and no
        // request is sent.
        if (qty <= 0) {
            sounds.error(); _uiState.update { it.copy(error = "Bitte Menge erfassen.") }; return
        }
        if (qty > st.open) {
            sounds.error(); _uiState.update { it.copy(error = "Nur noch ${st.open} Stück offen.") }; return
        }
        val articleId = st.dto.articleId
        if (articleId.isNullOrBlank()) {
            sounds.error()
            _uiState.update { it.copy(error = "Position ohne Artikelbezug — bitte im ERP prüfen.") }
            return
        }
        // Das empfohlene Fach + dessen MHD/Batch mitschicken.
        val step = st.dto.pickPlan.firstOrNull()
        // Eingaben haben Vorrang vor den Werten aus dem Pick-Plan.
        val expiry = st.expiryInput ?: step?.expiryDate
        // A blank batch entry falls back to the batch of the first pick-plan step. Expiry above
        // works the same way but only falls back when the entry is null.
        val batch = st.batchInput.takeIf { it.isNotBlank() } ?: step?.batchNumber
        // The location comes from the first plan step when one exists, otherwise from the item
        // itself. Entries don't affect it.
        val location = step?.locationCode ?: st.dto.locationCode
        // Eine Request-ID für alle Wiederholungen derselben Buchung.
        val requestId = UUID.randomUUID().toString()
        viewModelScope.launch {
            _uiState.update { it.copy(busy = true, error = null, hint = null) }
            try {
                // The request id is created before this retry block, so every repeat of the same
                // booking sends the same clientRequestId.
                val resp = retryOnGatewayTimeout {
                    api.pickMdeWaveItem(
                        waveId,
                        MdeWavePickRequest(
                            articleId = articleId,
                            quantityPicked = qty,
                            bestBefore = expiry,
                            batchNumber = batch,
                            storageLocationCode = location,
                            clientRequestId = requestId
                        )
                    )
                }
                val body = resp.body()
                if (resp.isSuccessful && body?.success == true) {
                    sounds.scanSuccess()
                    // The distribution is stored before branching, so it shows both on the DONE
                    // screen and in the reloaded pick plan.
                    _uiState.update { it.copy(distribution = body.distribution) }
                    // When the server reports the wave as completed, state moves straight to DONE
                    // and the item list is not reloaded.
                    if (body.waveCompleted) {
                        _uiState.update { it.copy(step = WaveStep.DONE, busy = false) }
                    } else {
                        loadItems(waveId)
                    }
                } else {
                    sounds.error()
                    // The fallback order is server message, then error field, then non-blank raw
                    // error body, then a generic text with the HTTP code.
                    val text = body?.message ?: body?.error
                        ?: resp.errorBody()?.string()?.takeIf { it.isNotBlank() }
                        ?: "Buchung fehlgeschlagen (HTTP ${resp.code()})"
                    _uiState.update { it.copy(busy = false, error = text) }
                }
            } catch (e: Exception) {
                _uiState.update { it.copy(busy = false, error = e.message ?: "Netzwerkfehler") }
            }
        }
    }

    /** Welle abschließen und melden, wie viele Aufträge am Packtisch bereitstehen. */
    fun completeWave() {
        // Without an open wave there is nothing to complete, so the call does nothing.
        val waveId = _uiState.value.waveId ?: return
        viewModelScope.launch {
            _uiState.update { it.copy(busy = true, error = null) }
            try {
                val resp = api.completeMdeWave(waveId)
                val body = resp.body()
                if (resp.isSuccessful && body?.success == true) {
                    sounds.scanSuccess()
                    _uiState.update {
                        it.copy(
                            step = WaveStep.DONE, busy = false,
                            hint = if (body.readyForPacking.isNotEmpty()) "${body.readyForPacking.size} Auftrag/Aufträge stehen am Packtisch bereit." else null
                        )
                    }
                } else {
                    sounds.error()
                    _uiState.update { it.copy(busy = false, error = body?.message ?: body?.error ?: "Abschluss fehlgeschlagen (HTTP ${resp.code()})") }
                }
            } catch (e: Exception) {
                _uiState.update { it.copy(busy = false, error = e.message ?: "Netzwerkfehler") }
            }
        }
    }

    // --- Navigation ---

    fun backToSelect() {
        // Replaces the whole state, dropping wave id, items, selection and messages, before
        // reloading the wave list.
        _uiState.value = WaveUiState(step = WaveStep.SELECT)
        loadWaves()
    }

    /**
     * Clears the error and the hint together. Other state is left unchanged.
     */
    fun clearMessages() = _uiState.update { it.copy(error = null, hint = null) }
}
