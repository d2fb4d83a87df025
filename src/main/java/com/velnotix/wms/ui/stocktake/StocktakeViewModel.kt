/*
 * Drives a stocktake counting screen on a scanning device in two modes. The first works through
 * the positions of an ERP stocktake fetched from WaWiApiService; the second is a free count, where
 * an article is looked up by code or picked from a storage location and each count is booked at
 * once. All screen state lives in one StocktakeUiState held in _uiState, and every change goes
 * through update with copy. Both scanner sources feed onScan, which dispatches on step, freeStep
 * and countStep. In the ERP flow a position passes from location or article scan through quantity,
 * an optional second count, batch, expiry, further batches and serials to commitCurrentItem, which
 * marks it dirty, calls saveCounts and moves on. Completing a stocktake, or leaving one with
 * unsaved counts, saves first, and the follow-up runs only after the save succeeds.
 */
package com.velnotix.wms.ui.stocktake

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velnotix.wms.data.ScannerKeyEventCollector
import com.velnotix.wms.data.SoundFeedback
import com.velnotix.wms.data.WarehouseRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import de.velnotix.shared.scanner.BarcodeScanner
import de.velnotix.shared.scanner.ScanResult
import de.velnotix.shared.wawi.OpenStocktakeDto
import de.velnotix.shared.wawi.StocktakeCountBatch
import de.velnotix.shared.wawi.StocktakeItemDto
import de.velnotix.shared.wawi.StocktakeSettingsDto
import de.velnotix.shared.wawi.WaWiApiService
import de.velnotix.shared.wawi.net.retryOnGatewayTimeout
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.util.UUID
import kotlin.math.abs

/**
 * Hilt-injected screen model: the two scanner sources deliver codes, api does every backend call,
 * sounds gives audible feedback and warehouseRepository supplies the active warehouse id when no
 * selected stocktake provides one.
 */
@HiltViewModel
class StocktakeViewModel @Inject constructor(
    private val scanner: BarcodeScanner,
    private val scannerKeys: ScannerKeyEventCollector,
    internal val api: WaWiApiService,
    private val sounds: SoundFeedback,
    private val warehouseRepository: WarehouseRepository
) : ViewModel() {

    /**
     * Single source of truth for the screen; methods often read _uiState.value as a snapshot first
     * and then write through update, so values taken from the snapshot can predate the latest
     * update.
     */
    private val _uiState = MutableStateFlow(StocktakeUiState())
    val uiState: StateFlow<StocktakeUiState> = _uiState.asStateFlow()

    /**
     * Hardware scan results and key-based scans both end in onScan; failed scan results are
     * dropped here, so only successful barcodes reach the counting logic.
     */
    init {
        scanner.scanResults
            .onEach { result ->
                if (result is ScanResult.Success) onScan(result.barcode)
            }
            .launchIn(viewModelScope)

        // Collected in viewModelScope like the scanner flow, so both collections stop when the
        // view model is cleared.
        scannerKeys.scans
            .onEach { onScan(it) }
            .launchIn(viewModelScope)
    }

    // ── Auswahl ─────────────────────────────────────────

    fun loadOpenStocktakes() {
        // Skips a second load while one is still marked as running, e.g. when resetToSelection
        // triggers a reload during an ongoing one.
        if (_uiState.value.loadingOpen) return
        viewModelScope.launch {
            _uiState.update { it.copy(loadingOpen = true, errorMessage = null) }
            try {
                // The list is requested for the active warehouse from the repository.
                val resp = api.listOpenStocktakes(warehouseRepository.getActiveWarehouseId())
                val body = resp.body()
                // A response counts as success only when the HTTP status is OK, a body exists and
                // the body reports success; any other case falls into the error branch.
                if (resp.isSuccessful && body != null && body.success) {
                    // When the backend sends no settings, a default StocktakeSettingsDto is used,
                    // so later checks such as requireLocationScan or requireDoubleCount read its
                    // defaults.
                    _uiState.update {
                        it.copy(
                            stocktakes = body.stocktakes,
                            settings = body.settings ?: StocktakeSettingsDto()
                        )
                    }
                } else {
                    // The backend's own error text wins; without a body the HTTP code is shown.
                    _uiState.update {
                        it.copy(
                            errorMessage = body?.error
                                ?: "Offene Inventuren konnten nicht geladen werden (HTTP ${resp.code()})"
                        )
                    }
                }
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(errorMessage = "Netzwerkfehler: ${e.message ?: "unbekannt"}")
                }
            } finally {
                // Runs after success, error and exception alike, so loadingOpen cannot stay stuck
                // and block the guard above.
                _uiState.update { it.copy(loadingOpen = false) }
            }
        }
    }

    // ── Zählung (ERP) ───────────────────────────────────

    fun openStocktake(stocktake: OpenStocktakeDto) {
        viewModelScope.launch {
            // Switches to the count step before any network call and clears the previous item list
            // and index, so stale positions of another stocktake are never shown while loading.
            _uiState.update {
                it.copy(
                    step = StocktakeStep.COUNT,
                    selected = stocktake,
                    loadingItems = true,
                    items = emptyList(),
                    infoMessage = null,
                    errorMessage = null,
                    currentIndex = -1
                )
            }
            try {
                // Erst starten, dann die Arbeitsliste laden.
                api.startStocktake(stocktake.stocktakeId)
                // Lagerplätze nur laden, wenn die Inventur sie verwendet. Der Picker lädt sie bei Bedarf nach.
                if (stocktake.usesStorageLocations) loadStorageLocations()
                // Requested after startStocktake returns; loadStorageLocations runs in its own
                // coroutine and does not delay this request.
                val resp = api.getStocktakeItems(stocktake.stocktakeId)
                val body = resp.body()
                if (resp.isSuccessful && body != null && body.success) {
                    // Each position inherits the stocktake's countBasis when its own is blank, see
                    // toEdit.
                    val items = body.items.map { it.toEdit(stocktake.countBasis) }
                    _uiState.update {
                        it.copy(loadingItems = false, items = items)
                    }
                    // With -1 the search covers index 0 to the end, so the first not yet counted
                    // position becomes current; the wrap-around range 0..-1 is empty.
                    moveToNextOpenItem(-1)
                } else {
                    _uiState.update {
                        it.copy(
                            loadingItems = false,
                            errorMessage = body?.error
                                ?: "Positionen konnten nicht geladen werden (HTTP ${resp.code()})"
                        )
                    }
                }
            } catch (e: Exception) {
                // On failure the screen stays in the count step with an empty list and the error
                // message; nothing retries automatically.
                _uiState.update {
                    it.copy(loadingItems = false, errorMessage = "Netzwerkfehler: ${e.message ?: "unbekannt"}")
                }
            }
        }
    }

    /**
     * Maps a backend position into the editable form: null sku and name become empty strings and a
     * blank EAN becomes null, so matching code does not meet an empty EAN; all other fields are
     * copied unchanged.
     */
    private fun StocktakeItemDto.toEdit(stocktakeBasis: String?) = StocktakeItemEdit(
        itemId = itemId,
        articleSku = articleSku.orEmpty(),
        articleName = articleName.orEmpty(),
        ean = ean?.takeIf { it.isNotBlank() },
        // Zählbasis der Position gewinnt; leer/null fällt auf die Zählbasis der Inventur zurück.
        countBasis = countBasis?.takeIf { it.isNotBlank() } ?: stocktakeBasis.orEmpty(),
        storageLocationCode = storageLocationCode,
        zone = zone,
        expectedQuantity = expectedQuantity,
        countedQuantity = countedQuantity,
        trackBatch = trackBatch,
        trackSerial = trackSerial,
        requiresExpiry = requiresExpiry,
        batchNumber = batchNumber,
        expiryDate = expiryDate,
        serialNumbers = serialNumbers,
        packagingBarcodes = packagingBarcodes
    )

    // ── Freie Inventur ──────────────────────────────────

    fun startFreeCount() {
        // loadStorageLocations reads the warehouse id from selected before the update below clears
        // it, so a still selected stocktake's warehouse would be used; otherwise the active
        // warehouse.
        if (_uiState.value.availableLocations.isEmpty()) loadStorageLocations()
        // Startpunkt ist immer die Reiter-Auswahl.
        _uiState.update {
            // Clears the ERP selection and every free-count field, leaving the user at the tab
            // choice of the free flow.
            it.copy(
                step = StocktakeStep.COUNT,
                selected = null,
                freeStep = FreeStep.ENTRY,
                freeArticle = null,
                freeLocationCode = null,
                freeLocationArticles = emptyList(),
                infoMessage = null,
                errorMessage = null
            )
        }
    }

    /**
     * Zurück zur Inventur-Auswahl.
     *
     * War die ERP-Inventur erfasst ([StocktakeUiState.hasUnsavedCounts]) und noch nicht im Backend
     * gespeichert, wird der Bestand ZUERST übertragen und erst NACH erfolgreichem Speichern zur
     * Auswahl gewechselt — sonst wären die eingetragenen Zählwerte beim Verlassen weg. Alles bereits
     * übertragen → normaler Wechsel ohne Speichern.
     */
    fun goBackToSelection() {
        val s = _uiState.value
        // If the save fails, resetToSelection is not reached: the user stays in the count step
        // with the error message and the unsaved counts still marked dirty.
        if (s.isErpStocktake && s.hasUnsavedCounts) {
            saveCounts(thenReturnToSelection = true)
        } else {
            resetToSelection()
        }
    }

    private fun resetToSelection() {
        // errorMessage is not cleared here; loadOpenStocktakes clears it when its load starts,
        // unless a load is already running.
        _uiState.update {
            it.copy(
                step = StocktakeStep.SELECT,
                selected = null,
                items = emptyList(),
                currentIndex = -1,
                scanInput = "",
                quantityInput = "",
                completedStatus = null,
                infoMessage = null
            )
        }
        loadOpenStocktakes()
    }

    /** Nächster noch nicht gezählter Artikel ab [fromIndex]; sonst fertig (currentIndex = -1). */
    private fun moveToNextOpenItem(fromIndex: Int) {
        // Worked example with five items and counted flags [no, yes, yes, yes, no]: from index 2
        // the forward range 3..4 finds 4. With [no, yes, yes, yes, yes] the forward range finds
        // nothing and the wrap-around range 0..2 finds 0.
        val state = _uiState.value
        val items = state.items
        if (items.isEmpty()) return
        // The wrap-around range includes fromIndex itself, so a skipped position that is still
        // open comes back only after every other open position is done.
        val next = (fromIndex + 1 until items.size).firstOrNull { !items[it].counted }
            ?: (0..minOf(fromIndex, items.size - 1)).firstOrNull { !items[it].counted }
        // When everything is counted only currentIndex is reset to -1; countStep and the inputs
        // are left as they are.
        if (next == null) {
            // Alles erfasst.
            _uiState.update { it.copy(currentIndex = -1) }
        } else {
            _uiState.update {
                // Every per-item input is cleared for the new position, and its first step is
                // chosen by firstStepFor from the current settings.
                it.copy(
                    currentIndex = next,
                    countStep = firstStepFor(items[next], it.settings, it.selected),
                    scanInput = "",
                    quantityInput = "", batchInput = "", expiryInput = "", serialInput = "",
                    collectedSerials = emptyList(), collectedBatches = emptyList(),
                    secondCountInput = "", pendingQuantity = null
                )
            }
        }
    }

    /** Erster Schritt für einen ausgewählten Artikel nach Inventur-Einstellungen + Lagerplatz. */
    private fun firstStepFor(
        item: StocktakeItemEdit,
        settings: StocktakeSettingsDto,
        stocktake: OpenStocktakeDto?
    ): CountStep = when {
        // The location step comes first only when location scanning is required and the position
        // has a real storage location; otherwise counting starts with the article scan.
        !settings.requireLocationScan -> CountStep.ARTICLE
        item.hasRealLocation -> CountStep.LOCATION
        else -> CountStep.ARTICLE
    }

    /**
     * Nach dem Zählen: wenn der Lagerplatz-Scan gefordert ist, die Inventur Lagerplätze verwendet
     * und der Platz aus den Artikeldaten fehlt, MUSS zuerst der Lagerplatz gescannt werden.
     * Der Schritt wird nur aktiviert, wenn tatsächlich etwas gezählt wurde.
     */
    private fun needsLocationAssignment(item: StocktakeItemEdit, state: StocktakeUiState): Boolean {
        // Collected batches take precedence over the pending quantity: batches of 3 and 2 give 5
        // even if pendingQuantity holds something else; no batches and no pending quantity give 0,
        // which needs no location.
        val totalCounted = state.collectedBatches.takeIf { it.isNotEmpty() }?.sumOf { it.quantity }
            ?: state.pendingQuantity
            ?: 0
        if (totalCounted <= 0) return false
        return state.settings.requireLocationScan &&
            state.selected?.usesStorageLocations == true &&
            !item.hasRealLocation
    }

    fun playError() {
        sounds.error()
    }

    fun onScanInputChange(value: String) {
        _uiState.update { it.copy(scanInput = value) }
    }

    fun onQuantityInputChange(value: String) {
        // Non-digit characters are stripped, so "-3" becomes "3" and "1.5" becomes "15"; the
        // entered value therefore cannot be negative.
        _uiState.update { it.copy(quantityInput = value.filter { c -> c.isDigit() }) }
    }

    fun onBatchInputChange(value: String) {
        _uiState.update { it.copy(batchInput = value) }
    }

    fun onExpiryInputChange(value: String) {
        _uiState.update { it.copy(expiryInput = value) }
    }

    fun onSerialInputChange(value: String) {
        _uiState.update { it.copy(serialInput = value) }
    }

    /** Zweiter Bestätigungs-Wert bei Differenz über der „Zählung 2"-Schwelle. */
    fun onSecondCountInputChange(value: String) {
        // Same digit filter as the first quantity, so the second count is parsed the same way in
        // confirmSecondCount.
        _uiState.update { it.copy(secondCountInput = value.filter { c -> c.isDigit() }) }
    }

    // ── Scanfluss ───────────────────────────────────────

    fun onScan(rawCode: String) {
        // Surrounding whitespace from the scanner is dropped, and scans outside the count step,
        // e.g. on the selection screen, are ignored.
        val code = rawCode.trim()
        if (code.isEmpty()) return
        val state = _uiState.value
        if (state.step != StocktakeStep.COUNT) return

        // Freie Inventur: eigener Scanfluss
        if (!state.isErpStocktake) {
            addBarcodeToFreeCount(code)
            return
        }

        // In the ERP flow the current countStep decides what a scanned code means; quantities are
        // typed, not scanned.
        when (state.countStep) {
            CountStep.LOCATION -> handleLocationScan(code)
            CountStep.ARTICLE -> handleArticleScan(code)
            CountStep.QUANTITY, CountStep.SECOND_COUNT -> {
                // Menge wird per Tippen + Bestätigung erfasst, nicht per Scan.
                sounds.error()
                _uiState.update {
                    it.copy(scanInput = "", errorMessage = "Bitte die Menge eintippen und bestätigen")
                }
            }
            // A scanned batch or expiry value only fills the input field; the user still confirms
            // it through confirmBatch or confirmExpiry.
            CountStep.BATCH -> _uiState.update {
                it.copy(scanInput = "", batchInput = code)
            }
            CountStep.EXPIRY -> _uiState.update {
                it.copy(scanInput = "", expiryInput = code)
            }
            // In the serial step every scan adds one serial number to the list of units.
            CountStep.SERIAL -> addSerial(code)
            // At the further-batch question a scan is rejected; the user must choose one of the
            // two buttons.
            CountStep.BATCH_MORE -> {
                sounds.error()
                _uiState.update {
                    it.copy(scanInput = "", errorMessage = "Bitte „Weitere Charge\" oder „Artikel abschließen\" wählen")
                }
            }
        }
    }

    /**
     * Serves two moments: before counting, for a position with a maintained location, and after
     * counting, when finalizeItem requested a location for a position without one.
     */
    private fun handleLocationScan(code: String) {
        val state = _uiState.value
        val item = state.currentItem ?: return
        // Comparison ignores case, so an expected "a-01" also accepts a scanned "A-01".
        if (item.hasRealLocation) {
            // Der gepflegte Platz wird ERZWUNGEN — ein falsch gescannter Platz darf nicht
            // wortlos auf dem richtigen landen.
            if (!item.storageLocationCode.equals(code, ignoreCase = true)) {
                sounds.error()
                _uiState.update {
                    it.copy(
                        scanInput = "",
                        errorMessage = "Falscher Lagerplatz — erwartet: ${item.storageLocationCode}"
                    )
                }
                return
            }
            // A matching maintained location only unlocks the article scan; nothing is written to
            // the position.
            sounds.scanSuccess()
            _uiState.update {
                it.copy(
                    countStep = CountStep.ARTICLE,
                    scanInput = "",
                    showLocationPicker = false,
                    errorMessage = null
                )
            }
            return
        }
        // Kein Platz gepflegt: ist die Lagerplatzliste geladen, muss der gescannte Code darin vorkommen.
        if (state.availableLocations.isNotEmpty() &&
            state.availableLocations.none { it.code.equals(code, ignoreCase = true) }
        ) {
            sounds.error()
            _uiState.update {
                it.copy(
                    scanInput = "",
                    errorMessage = "Lagerplatz „$code\" ist nicht gepflegt — bitte aus der Liste wählen."
                )
            }
            return
        }
        // When the location list is empty, because it is not loaded yet or loading failed, any
        // scanned code is accepted without the membership check above.
        sounds.scanSuccess()
        // The code is stored in the casing that was scanned or selected, and the position is
        // marked dirty so saveCounts sends it.
        _uiState.update {
            it.copy(
                items = it.items.mapIndexed { i, edit ->
                    if (i == it.currentIndex) edit.copy(
                        storageLocationCode = code,
                        dirty = true
                    ) else edit
                },
                scanInput = "",
                showLocationPicker = false,
                infoMessage = "Lagerplatz $code zugewiesen",
                errorMessage = null
            )
        }
        // Books the counted quantity together with the new location; if neither batches nor a
        // pending quantity exist, commitCurrentItem returns without saving.
        commitCurrentItem()
    }

    // ── Lagerplatz waehlen (statt scannen) ───────────────────────────────

    /** Picker oeffnen; Lagerplaetze bei Bedarf nachladen. */
    fun openLocationPicker() {
        // The search text is reset each time the picker opens, and the list is fetched only if
        // none is loaded yet.
        _uiState.update { it.copy(showLocationPicker = true, locationSearch = "") }
        if (_uiState.value.availableLocations.isEmpty()) loadStorageLocations()
    }

    fun closeLocationPicker() {
        _uiState.update { it.copy(showLocationPicker = false, locationSearch = "") }
    }

    fun onLocationSearchChange(value: String) {
        _uiState.update { it.copy(locationSearch = value) }
    }

    /** Lagerplatz ausgewaehlt — identischer Weg wie ein Scan (Pflicht-/Erlaubtpruefung, Ablauf). */
    fun selectLocation(code: String) {
        // A picked location goes through exactly the same checks and flow as a scanned one.
        handleLocationScan(code)
    }

    /** Lagerplaetze laden — Lager der gewaehlten Inventur, sonst das aktive Lager; best-effort. */
    fun loadStorageLocations() {
        // The selected stocktake's warehouse is preferred; in free counting selected is null, so
        // the active warehouse is used.
        val warehouseId = _uiState.value.selected?.warehouseId
            ?: warehouseRepository.getActiveWarehouseId()
        viewModelScope.launch {
            _uiState.update { it.copy(loadingLocations = true) }
            try {
                val resp = api.getStorageLocations(warehouseId)
                // Inactive locations and those with blank codes are dropped; the response status
                // is not checked, and a missing body yields an empty list.
                val locations = resp.body()?.storageLocations.orEmpty()
                    .filter { it.isActive && it.code.isNotBlank() }
                    .map { StorageLocationOption(it.code, it.name, it.zone) }
                // The loaded list replaces the previous one, so an empty result also turns off the
                // membership check in handleLocationScan.
                _uiState.update { it.copy(availableLocations = locations, loadingLocations = false) }
            } catch (e: Exception) {
                // best-effort: ohne Liste keine Erlaubt-Pruefung, Scannen bleibt moeglich
                _uiState.update { it.copy(loadingLocations = false) }
            }
        }
    }

    /**
     * Handles the article scan: the current position is confirmed, another position of the same
     * stocktake becomes current, and any other code is rejected.
     */
    private fun handleArticleScan(code: String) {
        val state = _uiState.value
        val match = state.currentItem
        if (match != null && match.matches(code)) {
            sounds.scanSuccess()
            // Erkannter Karton: die eingegebene Menge zählt × Faktor.
            val factor = match.packagingFactorFor(code)
            _uiState.update {
                it.copy(
                    countStep = CountStep.QUANTITY,
                    activeCountFactor = factor,
                    scanInput = "",
                    infoMessage = gebindeCountHint(factor),
                    errorMessage = null
                )
            }
            return
        }
        // Anderer Artikel der Zählung → springen statt ablehnen.
        val other = state.items.indexOfFirst { it.matches(code) }
        // indexOfFirst picks the first matching position, so when several positions match the same
        // code the earliest in the list wins.
        if (other >= 0) {
            sounds.scanSuccess()
            // The carton hint takes precedence: for a position already counted and scanned by a
            // carton with factor 6, the carton note is shown and the overwrite note is not.
            val target = state.items[other]
            val factor = target.packagingFactorFor(code)
            // Inputs and collected batches or serials of the position being left are discarded. A
            // position that needs a location scan starts there; otherwise the scan already
            // identified the article and counting goes straight to the quantity.
            _uiState.update {
                it.copy(
                    currentIndex = other,
                    // Ein gepflegter Lagerplatz wird auch beim Springen zuerst gescannt.
                    countStep = if (firstStepFor(target, it.settings, it.selected) == CountStep.LOCATION) CountStep.LOCATION else CountStep.QUANTITY,
                    quantityInput = "",
                    pendingQuantity = null,
                    collectedBatches = emptyList(),
                    collectedSerials = emptyList(),
                    batchInput = "",
                    expiryInput = "",
                    serialInput = "",
                    activeCountFactor = factor,
                    scanInput = "",
                    infoMessage = gebindeCountHint(factor)
                        ?: if (target.counted) "Bereits gezählt — Wert wird überschrieben" else null,
                    errorMessage = null
                )
            }
            return
        }
        // The code matches neither the current nor any other position of this stocktake.
        sounds.error()
        _uiState.update {
            it.copy(scanInput = "", errorMessage = "Gehört nicht zu dieser Inventur: $code")
        }
    }

    /** Eine Seriennummer zur Einheiten-Liste hinzufügen (Duplikat-sicher, ohne Mengenänderung). */
    private fun addSerial(code: String) {
        // The success sound plays before the duplicate check, so a duplicate serial also sounds
        // like a success while showing an error message.
        sounds.scanSuccess()
        _uiState.update {
            // Duplicates are detected ignoring case, so "sn1" after "SN1" is refused and the list
            // keeps the first spelling.
            if (it.collectedSerials.any { s -> s.equals(code, ignoreCase = true) }) {
                it.copy(scanInput = "", serialInput = "", errorMessage = "Seriennummer bereits erfasst: $code")
            } else {
                it.copy(scanInput = "", serialInput = "", collectedSerials = it.collectedSerials + code, errorMessage = null)
            }
        }
    }

    /** Manuell eingetragene Seriennummer übernehmen (Enter im Tipp-Feld). */
    fun addSerialFromInput() {
        // Only typed input that is non-blank after trimming is added, through the same duplicate
        // check as scans.
        val value = _uiState.value.serialInput.trim()
        if (value.isEmpty()) return
        addSerial(value)
    }

    /** Eine versehentlich gescannte Seriennummer wieder entfernen (Korrektur vor der Bestätigung). */
    fun removeSerial(serial: String) {
        _uiState.update {
            // Removal compares exactly, so the caller passes a string as stored in
            // collectedSerials.
            it.copy(collectedSerials = it.collectedSerials.filterNot { s -> s == serial })
        }
    }

    /** Faktor auf die eingegebene Menge anwenden — 1 (ohne Karton) = unverändert. */
    private fun applyGebindeFactor(entered: Int, factor: Double): Int =
        if (factor > 1.0) Math.round(entered * factor).toInt() else entered

    /** Hinweis ueber der Mengenerfassung, wenn ein Karton mit Faktor erkannt wurde. */
    private fun gebindeCountHint(factor: Double): String? =
        if (factor > 1.0) "Karton erkannt — eingegebene Menge × ${factor.toInt()} Stück" else null

    /**
     * Menge bestätigen: Prüfe „Zählung 2" — weicht die Istmenge über der Schwelle vom
     * Soll ab, wird sie zur Kontrolle abgefragt, bevor es weitergeht.
     */
    fun confirmQuantity() {
        // Validates the typed quantity, applies the carton factor and decides whether a second
        // count is needed before the quantity is accepted.
        val state = _uiState.value
        val item = state.currentItem ?: return
        // Example: typed 3 with factor 12.0 gives 36; with factor 2.5 gives 7.5, rounded to 8;
        // with a factor of 1 or less the typed value stays. Input too long for an Int parses to
        // null and is refused.
        val entered = state.quantityInput.toIntOrNull()
        if (entered == null || entered < 0) {
            sounds.error()
            _uiState.update { it.copy(errorMessage = "Bitte eine gültige Menge eingeben") }
            return
        }
        // Aktiver Karton-Faktor multipliziert die eingegebene Menge.
        val counted = applyGebindeFactor(entered, state.activeCountFactor)
        // A second count is asked at most once per item. Once secondCountQuantity is set, later
        // confirmations for that item skip the check. The check uses the quantity after the
        // packaging factor, added to the batches of this item already taken.
        if (state.settings.requireDoubleCount &&
            item.secondCountQuantity == null &&
            needsSecondCount(item, state.collectedBatches.sumOf { it.quantity } + counted, state.settings)
        ) {
            // Erst „Zählung 2".
            sounds.error()
            // The first value is parked in pendingQuantity and the quantity field is cleared, so
            // the user enters the second count without seeing the first.
            _uiState.update {
                it.copy(
                    countStep = CountStep.SECOND_COUNT,
                    quantityInput = "",
                    secondCountInput = "",
                    pendingQuantity = counted,
                    errorMessage = null
                )
            }
            return
        }
        // No second count needed: the value is accepted directly and secondCountQuantity is left
        // as it was.
        proceedAfterQuantity(counted, secondCount = null)
    }

    /** Abweichung Soll↔Ist über der „Zählung 2"-Schwelle? (Anteil des Solls in %) */
    private fun needsSecondCount(item: StocktakeItemEdit, counted: Int, settings: StocktakeSettingsDto): Boolean {
        // Example with expected 40 and threshold 10: counted 46 gives 6/40 = 15 %, above 10, so a
        // second count is asked; counted 44 gives exactly 10 %, which does not exceed it.
        val variance = counted - item.expectedQuantity
        if (variance == 0) return false
        // With no expected stock (0 or less) any non-zero count counts as 100 %, so it triggers a
        // second count whenever the threshold is below 100.
        val ratio = if (item.expectedQuantity > 0) {
            100.0 * abs(variance.toDouble() / item.expectedQuantity)
        } else {
            100.0 // kein Soll, also auf jeden Fall fraglich
        }
        return ratio > settings.doubleCountThreshold
    }

    /**
     * „Zählung 2" bestätigen: Der zweite Wert wird als gezählte Menge übernommen und
     * zusätzlich als Zweitzählung am Artikel vermerkt.
     */
    fun confirmSecondCount() {
        // Accepts the second value without running the variance check again, so the item continues
        // even if the second count differs as much as the first.
        val state = _uiState.value
        val entered = state.secondCountInput.toIntOrNull()
        if (entered == null || entered < 0) {
            sounds.error()
            _uiState.update { it.copy(errorMessage = "Bitte eine gültige Menge eingeben") }
            return
        }
        // Auch Zählung 2 bekommt denselben Karton-Faktor.
        val counted = applyGebindeFactor(entered, state.activeCountFactor)
        // The second value becomes the counted quantity and, with the batches already taken, is
        // also stored as secondCountQuantity; proceedAfterQuantity overwrites the first value held
        // in pendingQuantity.
        proceedAfterQuantity(counted, secondCount = counted)
    }

    /** Menge steht: je nach Artikelmerkmalen zu Charge/Verfall/Seriennummer weiter. */
    private fun proceedAfterQuantity(counted: Int, secondCount: Int?) {
        // Stores the accepted quantity as pendingQuantity and chooses the next step from the
        // position's batch, expiry and serial flags.
        val state = _uiState.value
        val item = state.currentItem ?: return
        // A null secondCount keeps any earlier second count. Example with batches of 24 already
        // taken and a second count of 60: secondCountQuantity becomes 84.
        _uiState.update {
            it.copy(
                items = it.items.mapIndexed { i, edit ->
                    if (i == it.currentIndex) edit.copy(
                        secondCountQuantity = secondCount?.plus(it.collectedBatches.sumOf { b -> b.quantity })
                            ?: edit.secondCountQuantity
                    ) else edit
                },
                pendingQuantity = counted,
                errorMessage = null
            )
        }
        // 0 gezählt → kein Bestand, keine Lot-/Einheitendaten nötig.
        if (counted <= 0) {
            // A zero entry skips batch, expiry and serial steps. If earlier batches exist,
            // finalizeItem and commitCurrentItem use their sum and ignore the zero.
            finalizeItem()
            return
        }
        // Batch comes before expiry; a position with neither goes straight on through
        // afterBatchData.
        val next = when {
            item.trackBatch -> CountStep.BATCH
            item.requiresExpiry -> CountStep.EXPIRY
            else -> null
        }
        if (next != null) {
            sounds.scanSuccess()
            _uiState.update { it.copy(countStep = next) }
        } else {
            // With neither flag set, afterBatchData continues at once to serials or to finalizing.
            afterBatchData()
        }
    }

    // ── Lot/Verfall/Einheit ─────────────────────────────

    /** Chargennummer bestätigen (Tipp- oder Scan-Eingabe) → ggf. weiter zum Verfall. */
    fun confirmBatch() {
        // The batch input is taken as is; it is read later when the batch is added or the position
        // is committed.
        val item = _uiState.value.currentItem ?: return
        if (item.requiresExpiry) {
            _uiState.update { it.copy(countStep = CountStep.EXPIRY) }
        } else {
            afterBatchData()
        }
    }

    /** Verfallsdatum bestätigen (Tipp- oder Scan-Eingabe) → weiter. */
    fun confirmExpiry() {
        afterBatchData()
    }

    /**
     * Nach Menge/Charge/Verfall: hat ein Artikel Chargen ODER Verfall, folgt IMMER
     * der „weitere Charge?"-Zwischenschritt – der Lagerist kann also mehrere Chargen
     * eines Artikels zählen, bevor er mit „Artikel abschließen" fortfährt.
     * Artikel ohne Chargen/Verfall schließen direkt ab.
     */
    private fun afterBatchData() {
        // Returns silently when no current position exists.
        val item = _uiState.value.currentItem ?: return
        if (!item.trackBatch && !item.requiresExpiry) {
            // Ohne Chargen/Verfall gibt es keine „weitere Charge"-Frage → sofort abschließen.
            continueAfterBatches()
            return
        }
        sounds.scanSuccess()
        _uiState.update { it.copy(countStep = CountStep.BATCH_MORE, errorMessage = null) }
    }

    /**
     * „Weitere Charge" gewählt: aktuelle Charge (Menge + Chargen-Nr. + Verfall) als Position
     * übernehmen und gleich die NÄCHSTE Charge zählen — der gemeinsame Artikel-Scan bleibt.
     */
    fun addAnotherBatch() {
        // Without a pending quantity nothing happens, e.g. when the button is pressed twice in a
        // row.
        val state = _uiState.value
        val qty = state.pendingQuantity ?: return
        sounds.scanSuccess()
        // activeCountFactor is not reset, so the next batch's typed quantity is multiplied by the
        // same carton factor. Blank batch or expiry inputs are stored as null.
        _uiState.update {
            it.copy(
                collectedBatches = it.collectedBatches + CountedBatch(
                    quantity = qty,
                    batchNumber = it.batchInput.trim().ifEmpty { null },
                    expiryDate = it.expiryInput.trim().ifEmpty { null }
                ),
                pendingQuantity = null,
                quantityInput = "",
                batchInput = "",
                expiryInput = "",
                countStep = CountStep.QUANTITY,
                infoMessage = "Charge übernommen — nächste Charge zählen",
                errorMessage = null
            )
        }
    }

    /**
     * Artikel abschließen: aktuelle Charge (falls offen) übernehmen, dann zur Einheiten-
     * Erfassung (bzw. direkt zum Abschluss ohne Seriennummern).
     */
    fun finishArticleBatches() {
        // The open batch is added only when a quantity is still pending; batches already taken by
        // addAnotherBatch stay as they are.
        val state = _uiState.value
        val qty = state.pendingQuantity
        if (qty != null) {
            _uiState.update {
                it.copy(
                    collectedBatches = it.collectedBatches + CountedBatch(
                        quantity = qty,
                        batchNumber = it.batchInput.trim().ifEmpty { null },
                        expiryDate = it.expiryInput.trim().ifEmpty { null }
                    )
                )
            }
        }
        // pendingQuantity stays set, but commitCurrentItem sums the batches whenever any exist, so
        // the pending value is not counted twice.
        continueAfterBatches()
    }

    /** Nach „weitere Charge?" → Seriennummern erfassen, sonst abschließen. */
    private fun continueAfterBatches() {
        // Only positions that track serials get the serial step; all others are finalized at once.
        val item = _uiState.value.currentItem ?: return
        if (item.trackSerial) {
            _uiState.update { it.copy(countStep = CountStep.SERIAL) }
        } else {
            finalizeItem()
        }
    }

    /**
     * Finalizes with whatever serials were collected; their number is not compared with the
     * counted quantity.
     */
    fun confirmSerials() {
        finalizeItem()
    }

    /**
     * Zählung abgeschlossen → vor dem Verbuchen den Lagerplatz einordnen.
     * Hat der Artikel schon einen gepflegten Platz oder es ist nichts zu verbuchen,
     * wird er direkt verbucht; sonst folgt der Lagerplatz-Scan.
     */
    private fun finalizeItem() {
        // Decides whether a location scan is still needed after counting; if so,
        // handleLocationScan later assigns the location and calls commitCurrentItem itself.
        val state = _uiState.value
        val item = state.currentItem ?: return
        // The location list is fetched only when none is loaded, so the membership check and the
        // picker can use it.
        if (needsLocationAssignment(item, state)) {
            sounds.scanSuccess()
            // Lagerplatzliste für Prüfung und Picker nachladen.
            if (state.availableLocations.isEmpty()) loadStorageLocations()
            _uiState.update {
                it.copy(countStep = CountStep.LOCATION, scanInput = "", errorMessage = null)
            }
            return
        }
        // No location needed: the count is taken and saved right away.
        commitCurrentItem()
    }

    /**
     * Zählung am Artikel übernehmen (Chargen oder die Einzelmenge), als geändert markieren,
     * speichern und zum nächsten offenen Artikel wechseln.
     */
    private fun commitCurrentItem() {
        // Writes the count into the current position, marks it dirty, saves and moves on; returns
        // without effect when there are neither batches nor a pending quantity.
        val state = _uiState.value
        val index = state.currentIndex
        val item = state.currentItem ?: return
        // Example: batches of 10 (lot L1, expiry E1) and 5 (lot L2) give total 15, batchNumber L1,
        // expiryDate E1, both batches kept and the message "…: 15 erfasst (2 Chargen)".
        val batches = state.collectedBatches
        val total = batches.takeIf { it.isNotEmpty() }?.sumOf { it.quantity }
            ?: state.pendingQuantity ?: return
        // A total of zero means no stock: batch, expiry, serials and counted batches are all
        // cleared on the position.
        val zeroed = total <= 0
        sounds.bookingComplete()
        _uiState.update {
            it.copy(
                items = it.items.mapIndexed { i, edit ->
                    if (i == index) {
                        val keptBatches = if (zeroed) emptyList() else batches
                        // Fallback chain for a non-zero count: first batch's number, else the
                        // typed input, else the value already on the position; a first batch
                        // without a number falls through to the input. Expiry follows the same
                        // chain.
                        edit.copy(
                            countedQuantity = total,
                            dirty = true,
                            batchNumber = if (zeroed) null else batches.firstOrNull()?.batchNumber
                                ?: it.batchInput.trim().ifEmpty { null } ?: edit.batchNumber,
                            expiryDate = if (zeroed) null else batches.firstOrNull()?.expiryDate
                                ?: it.expiryInput.trim().ifEmpty { null } ?: edit.expiryDate,
                            serialNumbers = when {
                                // Zero stock carries no units.
                                zeroed -> emptyList()
                                // Freshly collected serials replace the stored ones; without new
                                // serials the stored list is kept.
                                it.collectedSerials.isNotEmpty() -> it.collectedSerials
                                else -> edit.serialNumbers
                            },
                            countedBatches = keptBatches
                        )
                    } else edit
                },
                infoMessage = buildString {
                    // Falls back to the SKU when the position has a blank name.
                    append(item.articleName.ifBlank { item.articleSku })
                    append(": $total erfasst")
                    // The batch count is mentioned only for more than one batch.
                    if (batches.size > 1) append(" (${batches.size} Chargen)")
                }
            )
        }
        // saveCounts reads the state after the update above, so this position is in its dirty
        // list; it does not wait for the save's result before moving on.
        saveCounts()
        // Searching from the committed index moves forward first and wraps around only afterwards.
        moveToNextOpenItem(index)
    }

    /** Einen Zählschritt zurück (MDE-Rückschritt), ohne die bereits erfassten Daten zu verlieren. */
    fun goBackOneCountStep() {
        // Only countStep changes; typed inputs, pending quantity and collected batches or serials
        // stay, so stepping forward again reuses them.
        val state = _uiState.value
        val item = state.currentItem
        val previous = when (state.countStep) {
            // The location step counts as the first step, so going back leaves the stocktake
            // through goBackToSelection, which saves unsaved counts first.
            CountStep.LOCATION -> null // erster Schritt → zurück zur Auswahl
            // The article step goes back to the location step when location scanning is required
            // and either the stocktake uses locations or the position has a real one; otherwise it
            // leaves the stocktake.
            CountStep.ARTICLE -> {
                // Kam der Artikel-Schritt über den Lagerplatz-Scan, führt zurück dorthin.
                val cameViaLocation = state.settings.requireLocationScan &&
                    (state.selected?.usesStorageLocations == true || item?.hasRealLocation == true)
                if (cameViaLocation) CountStep.LOCATION else null
            }
            // From the serial step the previous step is the last lot step the position has, expiry
            // before batch, or the quantity.
            CountStep.SERIAL -> when {
                item?.requiresExpiry == true -> CountStep.EXPIRY
                item?.trackBatch == true -> CountStep.BATCH
                else -> CountStep.QUANTITY
            }
            CountStep.BATCH -> CountStep.QUANTITY
            CountStep.EXPIRY -> when {
                item?.trackBatch == true -> CountStep.BATCH
                else -> CountStep.QUANTITY
            }
            // Going back to the article scan lets a new scan set the carton factor again.
            CountStep.QUANTITY -> CountStep.ARTICLE
            // pendingQuantity still holds the first count, but the quantity field was cleared when
            // the second count was requested.
            CountStep.SECOND_COUNT -> CountStep.QUANTITY
            // „Weitere Charge?"-Gate: zurück zur Charge/Verfall dieser Charge
            CountStep.BATCH_MORE -> when {
                item?.requiresExpiry == true -> CountStep.EXPIRY
                item?.trackBatch == true -> CountStep.BATCH
                else -> CountStep.QUANTITY
            }
        }
        // Leaving through goBackToSelection may trigger a save when unsaved counts exist.
        if (previous == null) goBackToSelection() else _uiState.update { it.copy(countStep = previous, errorMessage = null) }
    }

    fun skipCurrentItem() {
        val index = _uiState.value.currentIndex
        // Nothing is current when the index is -1, e.g. after all positions are counted.
        if (index < 0) return
        moveToNextOpenItem(index)
    }

    fun dismissError() {
        _uiState.update { it.copy(errorMessage = null) }
    }

    /** Gezählte, noch nicht gespeicherte Positionen ans Backend schicken. */
    fun saveCounts(thenReturnToSelection: Boolean = false, thenComplete: Boolean = false) {
        // Sends every dirty position with a counted quantity, then optionally completes the
        // stocktake or returns to selection; it returns without any action when no stocktake or id
        // is selected.
        val state = _uiState.value
        val stocktake = state.selected ?: return
        val stocktakeId = stocktake.stocktakeId ?: return
        // Positions marked dirty but without a counted quantity are not sent.
        val dirty = state.items.filter { it.dirty && it.countedQuantity != null }
        // With nothing to send the follow-up runs directly; completion takes precedence over
        // returning when both flags are set.
        if (dirty.isEmpty()) {
            // Nichts zu speichern, aber ggf. Folgeschritt ausführen (z.B. Abschluss)
            if (thenComplete) completeStocktake() else if (thenReturnToSelection) resetToSelection()
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(saving = true, errorMessage = null) }
            try {
                // The request is wrapped in retryOnGatewayTimeout.
                val resp = retryOnGatewayTimeout {
                    countStocktakeItemsResponse(stocktakeId, dirty)
                }
                val body = resp.body()
                if (resp.isSuccessful && body != null && body.success) {
                    // Only positions of the sent snapshot lose their dirty mark; a failure keeps
                    // all marks, so a later save sends them again.
                    val savedIds = dirty.map { it.itemId }.toSet()
                    _uiState.update {
                        it.copy(
                            saving = false,
                            items = it.items.map { item ->
                                if (item.itemId in savedIds) item.copy(dirty = false) else item
                            }
                        )
                    }
                    // Follow-up steps run only after a successful save.
                    if (thenComplete) {
                        completeStocktake()
                    } else if (thenReturnToSelection) {
                        resetToSelection()
                    }
                } else {
                    // On failure the follow-up steps are not run; the user stays where they are
                    // with the error message.
                    sounds.error()
                    _uiState.update {
                        it.copy(
                            saving = false,
                            errorMessage = body?.error ?: "Übertragen fehlgeschlagen (HTTP ${resp.code()})"
                        )
                    }
                }
            } catch (e: Exception) {
                sounds.error()
                _uiState.update {
                    it.copy(saving = false, errorMessage = "Nicht übertragen: ${e.message ?: "Netzwerkfehler"}")
                }
            }
        }
    }

    /** Abschluss anfordern: bei offenen Positionen erst warnen. */
    fun requestComplete() {
        // Positions still open show a warning first; confirming it goes through the same
        // save-then-complete path.
        val state = _uiState.value
        if (state.openItemCount > 0) {
            _uiState.update { it.copy(showIncompleteWarning = true) }
        } else {
            saveCounts(thenComplete = true)
        }
    }

    fun dismissIncompleteWarning() {
        _uiState.update { it.copy(showIncompleteWarning = false) }
    }

    /**
     * Hides the warning and saves first; completion happens only after the save succeeds.
     */
    fun confirmCompleteDespiteOpenItems() {
        _uiState.update { it.copy(showIncompleteWarning = false) }
        saveCounts(thenComplete = true)
    }

    /**
     * Called only from saveCounts, after a successful save or when nothing was dirty.
     */
    private fun completeStocktake() {
        val stocktake = _uiState.value.selected ?: return
        val stocktakeId = stocktake.stocktakeId ?: return
        viewModelScope.launch {
            _uiState.update { it.copy(saving = true, errorMessage = null) }
            try {
                val resp = retryOnGatewayTimeout { api.completeStocktake(stocktakeId) }
                val body = resp.body()
                if (resp.isSuccessful && body != null && body.success) {
                    sounds.bookingComplete()
                    // The completed step shows the status returned by the backend.
                    _uiState.update {
                        it.copy(saving = false, step = StocktakeStep.COMPLETED, completedStatus = body.status)
                    }
                } else {
                    sounds.error()
                    _uiState.update {
                        it.copy(saving = false, errorMessage = body?.error ?: "Abschluss fehlgeschlagen (HTTP ${resp.code()})")
                    }
                }
            } catch (e: Exception) {
                sounds.error()
                _uiState.update { it.copy(saving = false, errorMessage = "Netzwerkfehler: ${e.message ?: "unbekannt"}") }
            }
        }
    }

    fun finishAndReturn() {
        // Returns to the selection list and reloads the open stocktakes.
        resetToSelection()
    }

    // ── Freie Inventur ──────────────────────────────────

    private fun addBarcodeToFreeCount(code: String) {
        // In free counting the scan meaning depends on freeStep; at the tab choice scans are
        // ignored.
        when (_uiState.value.freeStep) {
            // Lagerplatz-Liste: ein gescannter Artikel wird auf diesem Platz gezählt.
            FreeStep.ARTICLE, FreeStep.LOCATION_LIST -> freeLoadArticle(code)
            // Reiter-Auswahl: Scan wird ignoriert.
            FreeStep.ENTRY -> Unit
            // In the free count step only batch and expiry accept scans; they fill the input
            // without confirming it.
            FreeStep.COUNT -> when (_uiState.value.countStep) {
                // Gescannter String ist die Chargennummer/Verfall (wie im Inventurassistenten)
                CountStep.BATCH -> _uiState.update {
                    it.copy(scanInput = "", batchInput = code)
                }
                CountStep.EXPIRY -> _uiState.update {
                    it.copy(scanInput = "", expiryInput = code)
                }
                // Menge nie per Scan — muss getippt werden
                else -> {
                    // Every other count step, including the further-batch question, rejects the
                    // scan with the quantity hint.
                    sounds.error()
                    _uiState.update { it.copy(scanInput = "", errorMessage = "Bitte die Menge eintippen") }
                }
            }
        }
    }

    /** Artikel-Modus: Artikel per Scan oder Eingabe waehlen. */
    fun freeChooseArticleEntry() {
        // Leaves location mode by clearing the location and its article list.
        _uiState.update {
            it.copy(
                freeStep = FreeStep.ARTICLE,
                scanInput = "",
                freeLocationCode = null,
                freeLocationArticles = emptyList(),
                infoMessage = null,
                errorMessage = null
            )
        }
    }

    /** Lagerplatz-Modus: Picker mit der Lagerplatzliste zeigen. */
    fun freeChooseLocationEntry() {
        // The free flow picks a location through freeSelectLocation, which is separate from the
        // ERP selectLocation path.
        _uiState.update {
            it.copy(showLocationPicker = true, locationSearch = "")
        }
        if (_uiState.value.availableLocations.isEmpty()) {
            loadStorageLocations()
        }
    }

    /** Aus dem Picker gewaehlten Lagerplatz laden (nutzt denselben Lade-Weg wie nach einer Buchung). */
    fun freeSelectLocation(code: String) {
        // Closes the picker before loading, so the article list of the chosen location becomes
        // visible.
        _uiState.update { it.copy(showLocationPicker = false, locationSearch = "") }
        freeLoadLocation(code)
    }

    /** Lagerplatz laden und die Artikel darauf zur Auswahl stellen. */
    private fun freeLoadLocation(code: String) {
        // Without an active warehouse no request is sent and an error is shown.
        val warehouseId = warehouseRepository.getActiveWarehouseId()
        if (warehouseId == null) {
            _uiState.update { it.copy(errorMessage = "Kein aktives Lager gewählt") }
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(errorMessage = null, resolving = true) }
            try {
                val res = api.mdeStockCountLocation(warehouseId, code)
                val body = res.body()
                // Success needs an OK status and a body reporting success; body.articles is used
                // directly.
                if (res.isSuccessful && body?.success == true) {
                    _uiState.update {
                        // The list opens at the first entry; an empty location shows a hint that
                        // scanned articles will be booked there.
                        it.copy(
                            resolving = false,
                            freeStep = FreeStep.LOCATION_LIST,
                            freeLocationCode = code,
                            freeLocationArticles = body.articles,
                            freeLocationListIndex = 0,
                            infoMessage = if (body.articles.isEmpty())
                                "Keine Artikel auf $code erfasst — Artikel scannen, um sie hier zu buchen."
                            else null
                        )
                    }
                } else {
                    sounds.error()
                    _uiState.update {
                        it.copy(resolving = false, errorMessage = body?.error ?: "Lagerplatz nicht gefunden")
                    }
                }
            } catch (e: Exception) {
                sounds.error()
                _uiState.update {
                    it.copy(resolving = false, errorMessage = "Netzwerkfehler: ${e.message ?: "unbekannt"}")
                }
            }
        }
    }

    /** Aus der Lagerplatz-Liste einen Artikel zum Zaehlen waehlen (Nummer/EAN → Artikel-Pfad). */
    fun freeSelectLocationArticle(articleId: String) {
        // Returns silently when the id is not in the loaded list.
        val art = _uiState.value.freeLocationArticles.firstOrNull { it.articleId == articleId } ?: return
        // Nummer/EAN bevorzugt, sonst die Artikel-Id.
        val key = art.articleNumber?.takeIf { it.isNotBlank() }
            ?: art.ean?.takeIf { it.isNotBlank() }
            ?: art.articleId
        // The key goes through the normal barcode lookup, so articleNumber or EAN must resolve
        // there; a blank number falls back to the EAN, then to the id.
        freeLoadArticle(key)
    }

    /** Artikel per Code holen und in den Zaehlschritt wechseln. */
    fun freeLoadArticle(barcode: String) {
        // Trims the code, so blank codes from the list or typed input are ignored.
        val code = barcode.trim()
        if (code.isEmpty()) return
        // Unlike freeLoadLocation, a missing warehouse id does not stop the lookup; it is passed
        // on as is.
        val warehouseId = warehouseRepository.getActiveWarehouseId()
        viewModelScope.launch {
            _uiState.update { it.copy(scanInput = "", errorMessage = null, resolving = true) }
            try {
                val res = api.mdeLookupArticleByBarcode(code, warehouseId)
                val body = res.body()
                val article = body?.article
                // An article counts as found only with an OK status, a successful body and a
                // non-null article.
                if (res.isSuccessful && body?.success == true && article != null) {
                    sounds.scanSuccess()
                    _uiState.update {
                        // Resets all count data for the new article but keeps freeLocationCode, so
                        // after booking the flow returns to that location's list.
                        it.copy(
                            resolving = false,
                            freeStep = FreeStep.COUNT,
                            freeArticle = article,
                            quantityInput = "",
                            batchInput = "",
                            expiryInput = "",
                            collectedBatches = emptyList(),
                            pendingQuantity = null,
                            countStep = CountStep.QUANTITY,
                            errorMessage = null
                        )
                    }
                } else {
                    sounds.error()
                    _uiState.update {
                        it.copy(resolving = false, errorMessage = body?.error ?: "Artikel nicht gefunden: $code")
                    }
                }
            } catch (e: Exception) {
                sounds.error()
                _uiState.update { it.copy(resolving = false, errorMessage = "Netzwerkfehler: ${e.message ?: "unbekannt"}") }
            }
        }
    }

    /** Eingegebene Menge übernehmen → bei Chargen-/Verfallartikel weiter zu deren Schritt, sonst weiter. */
    fun freeConfirmQuantity() {
        // The free flow uses the typed value as is; no carton factor is applied.
        val counted = _uiState.value.quantityInput.toIntOrNull()
        if (counted == null || counted < 0) {
            sounds.error()
            _uiState.update { it.copy(errorMessage = "Bitte eine gültige Menge eingeben") }
            return
        }
        _uiState.update {
            it.copy(pendingQuantity = counted, errorMessage = null)
        }
        // Chargen-/Verfallschritte nur bei tatsächlich eingegebener Menge
        val art = _uiState.value.freeArticle
        // A zero count skips batch and expiry and goes to booking; batch comes before expiry when
        // both are required.
        val next = when {
            counted <= 0 -> null
            art?.safeRequiresBatch == true -> CountStep.BATCH
            art?.safeRequiresExpiry == true -> CountStep.EXPIRY
            else -> null
        }
        if (next == null) {
            freeAfterBatchData()
        } else {
            sounds.scanSuccess()
            _uiState.update { it.copy(countStep = next) }
        }
    }

    /** Chargennummer übernehmen → bei Verfall-Artikel weiter zum Verfall, sonst weiter. */
    fun freeConfirmBatch() {
        // Batch input is taken as typed or scanned; it is read again when the batch is taken or
        // booked.
        val art = _uiState.value.freeArticle
        if (art?.safeRequiresExpiry == true) {
            _uiState.update { it.copy(countStep = CountStep.EXPIRY) }
        } else {
            freeAfterBatchData()
        }
    }

    /** Verfallsdatum übernehmen → weiter. */
    fun freeConfirmExpiry() {
        freeAfterBatchData()
    }

    /**
     * Nach Menge/Charge/Verfall: hat der Artikel Chargen/Verfall UND es wurde gezählt,
     * folgt der „weitere Charge?"-Zwischenschritt (mehrere Chargen je Artikel); sonst sofort buchen.
     */
    private fun freeAfterBatchData() {
        // Zero or missing quantities, or articles without batch and expiry, are booked at once;
        // the further-batch question appears only for a counted article with lots.
        val art = _uiState.value.freeArticle
        // A missing pending quantity counts as 0 here; freeBookPosition then returns when there
        // are no batches either.
        val counted = _uiState.value.pendingQuantity ?: 0
        val hasBatchOrExpiry = art?.safeRequiresBatch == true || art?.safeRequiresExpiry == true
        if (counted > 0 && hasBatchOrExpiry) {
            sounds.scanSuccess()
            _uiState.update { it.copy(countStep = CountStep.BATCH_MORE, errorMessage = null) }
        } else {
            freeBookPosition()
        }
    }

    /**
     * „Weitere Charge" gewählt: aktuelle Charge übernehmen, nächste Charge für denselben Artikel zählen.
     * Den gescannten Artikel (freeArticle) behalten, nur Menge/Chargen-Nr./Verfall zurücksetzen.
     */
    fun freeAddAnotherBatch() {
        // Without a pending quantity nothing happens; otherwise the batch is stored and the
        // quantity step starts again for the same article.
        val state = _uiState.value
        val qty = state.pendingQuantity ?: return
        sounds.scanSuccess()
        _uiState.update {
            it.copy(
                collectedBatches = it.collectedBatches + CountedBatch(
                    quantity = qty,
                    batchNumber = it.batchInput.trim().ifEmpty { null },
                    expiryDate = it.expiryInput.trim().ifEmpty { null }
                ),
                pendingQuantity = null,
                quantityInput = "",
                batchInput = "",
                expiryInput = "",
                countStep = CountStep.QUANTITY,
                infoMessage = "Charge übernommen — nächste Charge zählen"
            )
        }
    }

    /** Artikel abschließen: gezählte Charge (falls offen) als Position übernehmen, dann buchen. */
    fun freeFinishArticleBatches() {
        // Takes the still open batch and books all batches as one position set.
        val state = _uiState.value
        val qty = state.pendingQuantity
        // The taken batch is no longer pending, so a retry after a failed booking adds it only once.
        if (qty != null) {
            _uiState.update {
                it.copy(
                    collectedBatches = it.collectedBatches + CountedBatch(
                        quantity = qty,
                        batchNumber = it.batchInput.trim().ifEmpty { null },
                        expiryDate = it.expiryInput.trim().ifEmpty { null }
                    ),
                    pendingQuantity = null
                )
            }
        }
        freeBookPosition()
    }

    /** Zaehlung buchen — erfasste Chargen als Positionen, sonst eine Position mit der Menge. */
    private fun freeBookPosition() {
        // Builds the request from the state snapshot and books it; returns without action when no
        // article is selected, and shows an error when no warehouse is active.
        val state = _uiState.value
        val art = state.freeArticle ?: return
        val warehouseId = warehouseRepository.getActiveWarehouseId()
        if (warehouseId == null) {
            _uiState.update { it.copy(errorMessage = "Kein aktives Lager gewählt") }
            return
        }
        // Example: batches 4 (L1) and 6 (L2) give counted 10 and two request entries; with no
        // batches and pending 7, one entry of 7 with the trimmed batch and expiry inputs.
        val batches = state.collectedBatches
        val counted = batches.takeIf { it.isNotEmpty() }?.sumOf { it.quantity }
            ?: state.pendingQuantity ?: return
        // Inputs only contain digits, so counted is never negative; isZero means exactly zero
        // here.
        val isZero = counted <= 0
        // Bei 0 gezählt eine leere Position ohne Charge/Verfall.
        val batchReq: List<StocktakeCountBatch> =
            if (!isZero && batches.isNotEmpty()) {
                // Each collected batch becomes its own request entry with its quantity, number and
                // expiry.
                batches.map { StocktakeCountBatch(it.quantity, it.batchNumber, it.expiryDate) }
            } else {
                // Without collected batches, or for zero, a single entry carries the whole
                // quantity.
                listOf(
                    StocktakeCountBatch(
                        quantity = counted,
                        batchNumber = if (isZero) null else state.batchInput.trim().ifEmpty { null },
                        expiryDate = if (isZero) null else state.expiryInput.trim().ifEmpty { null }
                    )
                )
            }
        // freeBooking marks the running booking; every outcome below resets it.
        viewModelScope.launch {
            _uiState.update { it.copy(freeBooking = true, errorMessage = null) }
            // Eine Request-Id pro Buchung — Wiederholungen bei Gateway-Timeout verwenden dieselbe Id.
            val requestId = UUID.randomUUID().toString()
            try {
                // The retry wrapper receives the same requestId for every attempt, while each new
                // call of freeBookPosition creates a new one.
                val res = retryOnGatewayTimeout {
                    // The positions go out as countedBatches; countedQuantity is always the sum.
                    freeBookPositionResponse(art, warehouseId, state, batchReq, requestId)
                }
                val body = res.body()
                // The message shows the stock reported by the backend, or the counted sum when
                // none is returned.
                if (res.isSuccessful && body?.success == true) {
                    sounds.bookingComplete()
                    val name = art.name ?: art.articleNumber ?: "Artikel"
                    freeAfterBooking("$name: Bestand gesetzt auf ${body.newStock ?: counted}")
                } else {
                    // On failure the batches and inputs stay in place, so the user can book again
                    // without recounting.
                    sounds.error()
                    _uiState.update {
                        it.copy(freeBooking = false, errorMessage = body?.error ?: "Buchung fehlgeschlagen (HTTP ${res.code()})")
                    }
                }
            } catch (e: Exception) {
                sounds.error()
                _uiState.update {
                    it.copy(freeBooking = false, errorMessage = "Netzwerkfehler: ${e.message ?: "unbekannt"}")
                }
            }
        }
    }

    /** Nach Buchung zurück zum Artikel-Schritt bzw. zur Lagerplatz-Liste. */
    private fun freeAfterBooking(message: String) {
        // Both values are read before the update; freeAfterBooking does not change
        // freeLocationCode.
        val inLoc = _uiState.value.freeInLocationMode
        val loc = _uiState.value.freeLocationCode
        _uiState.update {
            it.copy(
                freeBooking = false,
                freeStep = if (inLoc) FreeStep.LOCATION_LIST else FreeStep.ARTICLE,
                freeArticle = null,
                quantityInput = "",
                batchInput = "",
                expiryInput = "",
                collectedBatches = emptyList(),
                pendingQuantity = null,
                infoMessage = message
            )
        }
        // The reload replaces infoMessage after it succeeds, with null or the empty-location hint,
        // so the booking message can disappear in location mode.
        if (inLoc && loc != null) freeLoadLocation(loc) // Liste nach der Buchung auffrischen
    }

    /** Zurück zur Reiter-Auswahl vor dem Artikel-/Mengenschritt. */
    fun freeBackToEntry() {
        // Clears article, location and count data but keeps infoMessage, so a message from the
        // last booking stays visible.
        _uiState.update {
            it.copy(
                freeStep = FreeStep.ENTRY,
                freeArticle = null,
                freeLocationCode = null,
                freeLocationArticles = emptyList(),
                scanInput = "",
                quantityInput = "",
                batchInput = "",
                expiryInput = "",
                collectedBatches = emptyList(),
                pendingQuantity = null,
                errorMessage = null
            )
        }
    }
}
