/*
 * Collects goods-receipt lines from barcode scans, lets the user adjust quantities, tracking data
 * and purchase prices, and posts all lines as one receipt request. Scans from the camera scanner
 * and the hardware key collector both enter addBarcode, which routes each one by the current
 * state: to the location step, to the open tracking line, or to an article lookup in
 * resolveAndAdd. All screen state lives in one immutable ReceiptUiState, and every change goes
 * through _uiState.update. bookReceipt runs its guards in a fixed order (tracking complete,
 * location mode known, location present) before doBook sends the request. applyReceiptLocation
 * calls bookReceipt again once a location has been filled in.
 */
package com.velnotix.wms.ui.receipt

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.velnotix.wms.data.MdeSettings
import com.velnotix.wms.data.MdeSettingsRepository
import com.velnotix.wms.data.ScannerKeyEventCollector
import com.velnotix.wms.data.SoundFeedback
import com.velnotix.wms.data.WarehouseRepository
import com.velnotix.wms.ui.stocktake.StorageLocationOption

import dagger.hilt.android.lifecycle.HiltViewModel

import de.velnotix.shared.scanner.BarcodeScanner
import de.velnotix.shared.scanner.ScanResult
import de.velnotix.shared.wawi.MdeArticleLookup
import de.velnotix.shared.wawi.MdeReceiptCreateRequest
import de.velnotix.shared.wawi.MdeReceiptLineRequest
import de.velnotix.shared.wawi.WaWiApiService
import de.velnotix.shared.wawi.net.retryOnGatewayTimeout

import java.util.UUID

import javax.inject.Inject

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Wareneingang: Barcodes scannen, Mengen anpassen,
 * Lagerplatz scannen → in einem Rutsch gesammelt buchen.
 */
@HiltViewModel
class ReceiptViewModel @Inject constructor(
    private val scanner: BarcodeScanner,
    private val scannerKeys: ScannerKeyEventCollector,
    private val api: WaWiApiService,
    private val sounds: SoundFeedback,
    private val warehouseRepository: WarehouseRepository,
    private val mdeSettingsRepo: MdeSettingsRepository,
) : ViewModel() {

    /**
     * Single state holder. Lookups, location loads and the booking each run in their own
     * coroutine, so every change goes through update, which builds the new state from the current
     * one.
     */
    private val _uiState = MutableStateFlow(ReceiptUiState())
    val uiState: StateFlow<ReceiptUiState> = _uiState.asStateFlow()
    /**
     * Passed straight through from the repository; this class does not change the settings.
     */
    val settings: StateFlow<MdeSettings> = mdeSettingsRepo.settings

    init {
        // Only ScanResult.Success reaches addBarcode; other scan results are dropped. Both
        // collections live as long as viewModelScope.
        scanner.scanResults
            .onEach { result ->
                if (result is ScanResult.Success) addBarcode(result.barcode)
            }
            .launchIn(viewModelScope)
        scannerKeys.scans.onEach { barcode -> addBarcode(barcode) }.launchIn(viewModelScope)
        // Both loads start at construction, so the location list and the location mode can be
        // ready before the first booking. Without an active warehouse the list stays empty and the
        // mode stays unknown.
        loadLocations()
        refreshUsesLocations()
    }

    /** Eine Zeile pro Barcode; bei zweitem Scan derselben Position → quantity + step. */
    fun addBarcode(barcode: String) {
        // Whitespace-only scans are ignored. The location step is checked before the tracking
        // dialog, so a scan during the location step never becomes a serial or batch.
        val trimmed = barcode.trim()
        if (trimmed.isBlank()) return
        if (_uiState.value.locationStep) { onReceiptLocationScanned(trimmed); return }
        // While the tracking dialog is open, a scan is the open line's serial or batch, never a new article.
        _uiState.value.pendingTrackingIndex?.let { onTrackingScanned(it, trimmed); return }
        // The lookup is a network call. Results of quick successive scans can arrive in a
        // different order than the scans.
        viewModelScope.launch { resolveAndAdd(trimmed) }
    }

    // ── Lagerplätze laden ───────────────────────────────────────────
    private var locationSearchJob: Job? = null
    /**
     * Kept so that each new load cancels the previous one and an older response cannot overwrite a
     * newer list.
     */
    private var locationLoadJob: Job? = null

    /** Lädt aktive Lagerplätze des aktuellen Lagers (optional nach Suchbegriff gefiltert). */
    private fun loadLocations(search: String? = null) {
        val wh = warehouseRepository.getActiveWarehouseId()
        // With no active warehouse the list is cleared instead of keeping locations from an
        // earlier warehouse.
        if (wh.isNullOrBlank()) { _uiState.update { it.copy(availableLocations = emptyList()) }; return }
        locationLoadJob?.cancel()
        locationLoadJob = viewModelScope.launch {
            try {
                val resp = api.getStorageLocations(
                    warehouseId = wh,
                    search = search?.takeIf { it.isNotBlank() },
                    limit = LOCATION_PICKER_LIMIT
                )
                // On an unsuccessful response the previously loaded list stays unchanged.
                if (!resp.isSuccessful) return@launch
                // Inactive locations and locations with a blank code are dropped, so the picker
                // and the local match in onReceiptLocationScanned only see bookable codes.
                val locs = resp.body()?.storageLocations.orEmpty()
                    .filter { it.isActive && it.code.isNotBlank() }
                    .map { StorageLocationOption(code = it.code, name = it.name, zone = it.zone) }
                _uiState.update { it.copy(availableLocations = locs) }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Fragt serverseitig ab, ob das aktive Lager Lagerplätze verwendet.
     */
    private fun refreshUsesLocations() {
        val wh = warehouseRepository.getActiveWarehouseId()
        if (wh.isNullOrBlank()) return
        viewModelScope.launch {
            try {
                // usesLocations and locationModeKnown are set only when the response succeeded and
                // carried a non-null flag.
                val resp = api.getWarehouseStatus(wh)
                val use = resp.body()?.useStorageLocations
                if (resp.isSuccessful && use != null) {
                    _uiState.update { it.copy(usesLocations = use, locationModeKnown = true) }
                }
                // Fehler/offline → locationModeKnown bleibt false → bookReceipt() wird blockiert
                // statt den Lagerplatz-Pflicht lautlos zu überspringen.
            } catch (e: Exception) {
            }
        }
    }

    // ── Barcode → Artikel-Lookup → Zeile hinzufügen ─────────────────
    private suspend fun resolveAndAdd(barcode: String) {
        // Any exception, unsuccessful response or body with success false gives null, which leads
        // to the raw-barcode fallback line below.
        val lookup: MdeArticleLookup? = runCatching {
            val res = api.mdeLookupArticleByBarcode(barcode)
            if (res.isSuccessful) res.body()?.takeIf { it.success }?.article else null
        }.getOrNull()

        _uiState.update { state ->
            if (lookup == null) {
                // Fallback: Roh-Barcode-Zeile ohne Artikeldaten.
                sounds.scanSuccess()
                // An unknown article counts up by 1 because no packaging factor is known. It
                // merges only with a non-tracking line of the same barcode. While a booking runs,
                // no scan merges, so doBook can keep the lines behind the booked ones.
                val idx = if (state.booking) -1 else state.lines.indexOfFirst { l -> l.barcode == barcode && !l.needsTracking }
                // Example: scanning the same unknown barcode twice gives one line with quantity 2.
                // A tracking line with that barcode is skipped and a new line is added.
                val newLines = if (idx >= 0) {
                    state.lines.toMutableList().also {
                        it[idx] = it[idx].copy(quantity = it[idx].quantity + 1)
                    }
                } else state.lines + ReceiptLine(barcode = barcode, quantity = 1)
                state.copy(lines = newLines, lastMessage = "Gescannt: $barcode (Artikel unbekannt)")
            } else {
                // Tracking is needed if any one of expiry, batch or serial is required.
                val trackingNeeded = lookup.safeRequiresExpiry || lookup.safeRequiresBatch || lookup.safeRequiresSerial
                // The factor is truncated to an integer and raised to at least 1. For example,
                // 12.0 becomes 12 and 0.5 becomes 0, then 1. Articles that are not packaging units
                // always use 1.
                val factor = if (lookup.isGebinde) lookup.safePackagingFactor.toInt().coerceAtLeast(1) else 1
                // For a packaging unit the line is keyed by the BOM component SKU, then the
                // article number, then the scanned barcode, whichever is first non-null. Other
                // articles keep the scanned barcode.
                val targetBarcode = if (lookup.isGebinde)
                    lookup.resolvedFromBom?.componentSku ?: lookup.articleNumber ?: barcode
                else barcode
                val targetName = (if (lookup.isGebinde) lookup.resolvedFromBom?.componentName else null)
                    ?: lookup.name
                val targetSku = (if (lookup.isGebinde) lookup.resolvedFromBom?.componentSku else null)
                    ?: lookup.articleNumber
                // Example text for a carton of 12: " · 1 Karton = 12 Stück".
                val gebindeNote = if (lookup.isGebinde) " · 1 Karton = $factor Stück" else ""

                if (!trackingNeeded) {
                    sounds.scanSuccess()
                    // Merging adds the factor. A second scan of a 12-piece carton raises an
                    // existing line from 12 to 24.
                    val idx = if (state.booking) -1 else state.lines.indexOfFirst { l ->
                        l.barcode == targetBarcode && !l.needsTracking
                    }
                    val newLines = if (idx >= 0) {
                        state.lines.toMutableList().also {
                            it[idx] = it[idx].copy(quantity = it[idx].quantity + factor)
                        }
                    } else {
                        state.lines + ReceiptLine(
                            barcode = targetBarcode,
                            quantity = factor,
                            packagingFactor = factor,
                            articleName = targetName,
                            articleNumber = targetSku,
                        )
                    }
                    state.copy(lines = newLines, lastMessage = "Gescannt: ${targetName ?: targetBarcode}$gebindeNote")
                } else {
                    // Tracking erforderlich: erst nach Erfassung der Tracking-Daten buchbar.
                    sounds.scanSuccess()
                    // A tracking line is never merged. Each scan appends its own line, so serials
                    // and batches are recorded per line.
                    val newLine = ReceiptLine(
                        barcode = targetBarcode,
                        quantity = factor,
                        packagingFactor = factor,
                        articleName = targetName,
                        articleNumber = targetSku,
                        requiresExpiry = lookup.safeRequiresExpiry,
                        requiresBatch = lookup.safeRequiresBatch,
                        requiresSerial = lookup.safeRequiresSerial,
                        serialNumberType = lookup.safeSerialNumberType,
                    )
                    val newLines = state.lines + newLine
                    // Pointing pendingTrackingIndex at the new last line sends the following scans
                    // to onTrackingScanned for this line.
                    state.copy(
                        lines = newLines,
                        lastMessage = "Tracking erforderlich: ${targetName ?: targetBarcode}$gebindeNote",
                        pendingTrackingIndex = newLines.lastIndex,
                    )
                }
            }
        }
    }

    /**
     * Steps by the line's packagingFactor, so a carton line goes from 12 to 24. An out-of-range
     * index leaves the state unchanged.
     */
    fun incrementLine(index: Int) = _uiState.update { state ->
        val line = state.lines.getOrNull(index) ?: return@update state
        val newLines = state.lines.toMutableList()
        newLines[index] = line.copy(quantity = line.quantity + line.packagingFactor)
        state.copy(lines = newLines)
    }

    fun decrementLine(index: Int) = _uiState.update { state ->
        val line = state.lines.getOrNull(index) ?: return@update state
        val newLines = state.lines.toMutableList()
        // A quantity at or below one step removes the line. With factor 12, a line of 24 becomes
        // 12, and a line of 12 is removed.
        if (line.quantity <= line.packagingFactor) newLines.removeAt(index)
        else newLines[index] = line.copy(quantity = line.quantity - line.packagingFactor)
        state.copy(lines = newLines)
    }

    /**
     * An out-of-range index matches no element and leaves the list as it is.
     */
    fun removeLine(index: Int) = _uiState.update { state ->
        state.copy(lines = state.lines.filterIndexed { i, _ -> i != index })
    }

    /**
     * Resets everything except the loaded locations and the location mode to the ReceiptUiState
     * defaults.
     */
    fun clearAll() = _uiState.update { ReceiptUiState(usesLocations = it.usesLocations, locationModeKnown = it.locationModeKnown, availableLocations = it.availableLocations) }

    // ── Tracking-Dialog ──────────────────────────────────────────────
    fun openTrackingDialog(index: Int) = _uiState.update { it.copy(pendingTrackingIndex = index) }
    fun closeTrackingDialog() = _uiState.update { it.copy(pendingTrackingIndex = null) }

    /**
     * Serials are filled first, up to the line quantity, and a repeated serial is rejected. After
     * that the scan is taken as the batch if none is set. Any other scan leaves the state as it is
     * and plays no sound. Example: quantity 2 with serial and batch required means two distinct
     * scans become serials and the third becomes the batch.
     */
    private fun onTrackingScanned(index: Int, code: String) = _uiState.update { state ->
        val line = state.lines.getOrNull(index) ?: return@update state
        val updated = when {
            line.requiresSerial && line.serialNumbers.size < line.quantity && code !in line.serialNumbers ->
                line.copy(serialNumbers = line.serialNumbers + code)
            line.requiresBatch && line.batchNumber.isNullOrBlank() -> line.copy(batchNumber = code)
            else -> return@update state
        }
        sounds.scanSuccess()
        state.copy(lines = state.lines.toMutableList().also { it[index] = updated })
    }

    fun updateTracking(
        index: Int,
        bestBefore: String?,
        batchNumber: String?,
        storageLocationCode: String?,
        serialNumbers: List<String>
    ) = _uiState.update { state ->
        val line = state.lines.getOrNull(index) ?: return@update state
        val newLines = state.lines.toMutableList().also {
            // Blank inputs are stored as null, so an empty text field clears the value instead of
            // keeping an empty string.
            it[index] = line.copy(bestBefore = bestBefore?.takeIf { s -> s.isNotBlank() },
                batchNumber = batchNumber?.takeIf { s -> s.isNotBlank() },
                storageLocationCode = storageLocationCode?.takeIf { s -> s.isNotBlank() },
                serialNumbers = serialNumbers)
        }
        state.copy(lines = newLines)
    }

    // ── Buchung mit Tracking-Guard ───────────────────────────────────
    fun bookReceipt() {
        val state = _uiState.value
        // An empty list or a booking in progress returns silently, without a sound or message.
        if (state.lines.isEmpty() || state.booking) return
        if (!state.allLinesTrackingOk) {
            sounds.error()
            _uiState.update { it.copy(lastMessage = "Tracking-Daten fehlen — bitte alle Zeilen vervollständigen") }
            return
        }
        // Lagerplatz-Einstellung noch nicht geladen (Ladefehler/offline) → sicher
        // nicht buchen statt den Pflicht-Check lautlos zu überspringen.
        if (!state.locationModeKnown) {
            sounds.error()
            _uiState.update {
                it.copy(lastMessage = "Lagerplatz-Einstellung noch nicht geladen — bitte kurz warten und erneut buchen.")
            }
            // Starts a new status request so that a later retry of the booking can pass this
            // check.
            refreshUsesLocations()
            return
        }
        // Lagerplatz verpflichtend wenn das Lager „Lagerorte" aktiv hat: jede Zeile MUSS einen Platz
        // tragen — per Scan oder Picker. Ohne Pflicht-Einstellung darf das Feld leer bleiben.
        val needsLocation = state.usesLocations && state.lines.any { it.storageLocationCode.isNullOrBlank() }
        if (needsLocation) {
            _uiState.update {
                it.copy(locationStep = true, locationScanInput = "", locationPickerOpen = false, locationError = null)
            }
            return
        }
        doBook()
    }

    /**
     * Lagerplatz wurde gescannt/eingetragen. Er muss in der Lagerplatz-Liste des aktiven Lagers existieren.
     * Nach erfolgreicher Auflösung wird gebucht (`bookReceipt`); bei unbekanntem Code bleibt der Scan-Modus offen.
     */
    fun onReceiptLocationScanned(rawCode: String) {
        val code = rawCode.trim()
        if (code.isEmpty()) return
        // Bereits geladene Liste prüfen.
        val local = _uiState.value.availableLocations.firstOrNull { it.code.equals(code, ignoreCase = true) }
        if (local != null) { applyReceiptLocation(local.code); return }
        // Fallback: serverseitig im aktiven Lager nachschlagen.
        val wh = warehouseRepository.getActiveWarehouseId()
        viewModelScope.launch {
            val resolved = try {
                // The server search returns matches for the code, so the result is checked again
                // for an active location with exactly this code, ignoring case.
                val resp = api.getStorageLocations(warehouseId = wh, search = code, limit = LOCATION_PICKER_LIMIT)
                if (resp.isSuccessful) {
                    resp.body()?.storageLocations.orEmpty()
                        .firstOrNull { it.isActive && it.code.equals(code, ignoreCase = true) }
                } else {
                    null
                }
            } catch (e: Exception) {
                null
            }
            // If the code is not found, the location step stays open with an error and the input
            // cleared, so the user can scan again.
            if (resolved != null) applyReceiptLocation(resolved.code)
            else {
                sounds.error()
                _uiState.update {
                    it.copy(
                        locationScanInput = "",
                        locationError = "Lagerplatz „$code“ ist in diesem Lager nicht gepflegt."
                    )
                }
            }
        }
    }

    private fun applyReceiptLocation(code: String) {
        sounds.scanSuccess()
        _uiState.update { st ->
            val lines = st.lines.map { l ->
                if (l.storageLocationCode.isNullOrBlank()) l.copy(storageLocationCode = code) else l
            }
            st.copy(lines = lines, locationStep = false, locationScanInput = "", locationPickerOpen = false, locationError = null)
        }
        // A resolved location books immediately through the usual checks. A picker selection goes the same way.
        bookReceipt()
    }

    /** Nutzer tippt einen Lagerplatz manuell ein (Fallback ohne Scanner). */
    fun onLocationScanInputChange(v: String) = _uiState.update { it.copy(locationScanInput = v) }

    /** Bricht den Lagerplatz-Schritt ab (zurück zur Liste, nicht buchen). */
    fun cancelLocationStep() = _uiState.update {
        // Leaves the lines and their locations untouched; only the location-step fields are reset.
        it.copy(locationStep = false, locationScanInput = "", locationPickerOpen = false, locationError = null)
    }

    // ── Lagerplatz-Auswahl vorab ────────────────────────────────────
    fun openLocationPicker() {
        // The search text is reset and the unfiltered list reloaded each time the picker opens.
        _uiState.update { it.copy(locationPickerOpen = true, locationSearch = "") }
        loadLocations()
    }
    fun closeLocationPicker() = _uiState.update { it.copy(locationPickerOpen = false) }

    fun onLocationSearchChange(v: String) {
        _uiState.update { it.copy(locationSearch = v) }
        locationSearchJob?.cancel()
        // Debounce of 300 ms: each keystroke cancels the pending wait, so fast typing sends one
        // search. loadLocations cancels a request that is still running.
        locationSearchJob = viewModelScope.launch {
            kotlinx.coroutines.delay(300)
            loadLocations(v)
        }
    }

    /**
     * A picker choice goes through the same check and apply path as a scanned code.
     */
    fun selectLocationFromPicker(code: String) = onReceiptLocationScanned(code)

    // ── Optionaler Einkaufspreis pro Zeile ──────────────────────────
    fun setLinePurchasePrice(index: Int, input: String) = _uiState.update { state ->
        val newLines = state.lines.toMutableList().also { list ->
            list.getOrNull(index)?.let {
                // Blank input is stored as null, so doBook sends no price and no gross flag for
                // this line.
                list[index] = it.copy(purchasePriceInput = input.takeIf { s -> s.isNotBlank() })
            }
        }
        state.copy(lines = newLines)
    }
    fun toggleLinePurchaseGross(index: Int) = _uiState.update { state ->
        val newLines = state.lines.toMutableList().also { list ->
            list.getOrNull(index)?.let {
                // The gross flag is sent only together with an entered price.
                list[index] = it.copy(purchasePriceIsGross = !it.purchasePriceIsGross)
            }
        }
        state.copy(lines = newLines)
    }

    private fun doBook() {
        val state = _uiState.value
        // The state is read once here. The request uses this snapshot of lines even if more lines
        // are added while the booking runs.
        if (state.lines.isEmpty() || state.booking) return
        viewModelScope.launch {
            // booking = true makes bookReceipt and doBook return early, and it stops new scans
            // from merging into lines that are being sent.
            _uiState.update { it.copy(booking = true, lastMessage = "Buchung wird gesendet …") }
            // Created outside the retry block, so every retry of this booking carries the same
            // clientRequestId.
            val requestId = UUID.randomUUID().toString()
            try {
                val response = retryOnGatewayTimeout(
                    onRetry = { attempt, total ->
                        _uiState.update { it.copy(lastMessage = "Server-Zeitüberschreitung – erneuter Versuch $attempt/$total …") }
                    },
                ) {
                    api.createMdeReceipt(
                        MdeReceiptCreateRequest(
                            lines = state.lines.map {
                                // A decimal comma is accepted. "12,50" gives 12.5, while "0", "-3"
                                // or "abc" give null and no price is sent.
                                val price = it.purchasePriceInput?.replace(',', '.')?.trim()
                                    ?.toDoubleOrNull()?.takeIf { v -> v > 0 }
                                MdeReceiptLineRequest(
                                    barcode = it.barcode,
                                    quantity = it.quantity,
                                    bestBefore = it.bestBefore,
                                    batchNumber = it.batchNumber,
                                    storageLocationCode = it.storageLocationCode,
                                    serialNumbers = it.serialNumbers.takeIf { l -> l.isNotEmpty() },
                                    purchasePrice = price,
                                    // Nur mitschicken, wenn ein Preis eingegeben ist.
                                    purchasePriceIsGross = if (it.purchasePriceInput.isNullOrBlank()) null else it.purchasePriceIsGross,
                                )
                            },
                            null,
                            warehouseId = warehouseRepository.getActiveWarehouseId(),
                            clientRequestId = requestId,
                        ),
                    )
                }
                val body = response.body()
                // Success needs both an HTTP success and success == true in the body. Anything
                // else counts as a failure, and the lines are kept for another try.
                if (response.isSuccessful && body?.success == true) {
                    sounds.bookingComplete()
                    _uiState.update {
                        // On success the state is replaced with a fresh ReceiptUiState. Message and
                        // receiptId are set, the location setting and lines added during the
                        // booking are kept, and every other field goes back to its default.
                        ReceiptUiState(
                            lines = it.lines.drop(state.lines.size),
                            usesLocations = it.usesLocations,
                            locationModeKnown = it.locationModeKnown,
                            availableLocations = it.availableLocations,
                            lastMessage = "Gebucht: ${body.totalLines ?: 0} Zeilen, ${body.totalQuantity ?: 0} Stück",
                            lastReceiptId = body.receiptId,
                        )
                    }
                } else {
                    sounds.error()
                    // The body's error text is preferred. Without one, for example on a 502 with
                    // no body, the message reads "HTTP 502".
                    val err = body?.error ?: response.code().let { "HTTP $it" }
                    _uiState.update { it.copy(booking = false, lastMessage = "Buchung fehlgeschlagen: $err") }
                }
            } catch (e: Exception) {
                sounds.error()
                // The lines stay in place and booking is reset, so the user can book again after a
                // network failure.
                _uiState.update { it.copy(booking = false, lastMessage = "Netzwerkfehler: ${e.message ?: "unbekannt"}") }
            }
        }
    }

    /**
     * The same limit applies to picker loads and to resolving a scanned location code on the
     * server.
     */
    private companion object {
        /** Maximale Anzahl Lagerplätze im Picker / bei der Auflösung eines gescannten Codes. */
        const val LOCATION_PICKER_LIMIT = 200
    }
}
