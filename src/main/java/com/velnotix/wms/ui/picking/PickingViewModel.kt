/*
 * Runs the picking screen as a step machine over one immutable PickingUiState snapshot, which
 * every handler reads through value and replaces through copy-based updates. Camera scans and
 * keyboard-wedge scans both enter through onScan, which routes them by step to item picking or to
 * serial/batch tracking. Opening a list first takes the server lock with startPickingList and then
 * loads its positions into PickItemState entries. Picking moves currentIndex across open
 * positions, with an optional location gate, a two-scan confirmation mode and a tracking step,
 * before doPick books the amount and advances. A separate create flow loads pickable orders and
 * templates and creates lists from a selection, a template or one order, including a
 * partial-delivery prompt.
 */
package com.velnotix.wms.ui.picking

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velnotix.wms.data.ScannerKeyEventCollector
import com.velnotix.wms.data.SoundFeedback
import com.velnotix.wms.data.WarehouseRepository
import com.velnotix.wms.ui.components.ShortfallReasonOption
import de.velnotix.shared.scanner.BarcodeScanner
import de.velnotix.shared.scanner.ScanResult
import com.google.gson.Gson
import de.velnotix.shared.wawi.MdeCreatePickListRequest
import de.velnotix.shared.wawi.MdeCreatePickListResponse
import de.velnotix.shared.wawi.MdeCreateWaveRequest
import de.velnotix.shared.wawi.MdeExpiryLotDto
import de.velnotix.shared.wawi.MdeLocationEmptyRequest
import de.velnotix.shared.wawi.MdePicklistTemplateDto
import de.velnotix.shared.wawi.MdeSimpleResponse
import de.velnotix.shared.wawi.WaWiApiService
import de.velnotix.shared.wawi.net.retryOnGatewayTimeout
import java.util.UUID
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Hilt injects all five dependencies; scanner and scannerKeys are only collected as flows in init,
 * while api, sounds and warehouseRepository are called per user action.
 */
@HiltViewModel
class PickingViewModel @Inject constructor(
    private val scanner: BarcodeScanner,
    private val scannerKeys: ScannerKeyEventCollector,
    private val api: WaWiApiService,
    private val sounds: SoundFeedback,
    private val warehouseRepository: WarehouseRepository,
) : ViewModel() {

    /**
     * Handlers check this value for guards and write through update, which applies each copy to
     * the latest snapshot, so coroutines finishing in any order do not overwrite each other's
     * fields.
     */
    private val _uiState = MutableStateFlow(PickingUiState())
    val uiState: StateFlow<PickingUiState> = _uiState.asStateFlow()

    /**
     * Both collectors run in viewModelScope and stop when the ViewModel is cleared. Camera results
     * other than ScanResult.Success are dropped. Every scan goes to onScan, which ignores it
     * unless the step is PICKING or TRACKING.
     */
    init {
        // Kamera-Scans
        scanner.scanResults
            .onEach { if (it is ScanResult.Success) onScan(it.barcode) }
            .launchIn(viewModelScope)

        // Externe Hardware-Scanner (Tastatur-Wedge)
        scannerKeys.scans
            .onEach { onScan(it) }
            .launchIn(viewModelScope)
    }

    /** Offene Kommissionierlisten laden (WAWI markiert bereits bearbeitete). */
    fun loadOpenPickLists() {
        // A call made while a load is running is dropped, not queued. The catch branch also resets
        // loadingOpen, so this guard cannot stay closed after a failure.
        if (_uiState.value.loadingOpen) return
        viewModelScope.launch {
            _uiState.update { it.copy(loadingOpen = true, error = null) }
            try {
                val response = api.getPickingLists(warehouseRepository.getActiveWarehouseId())
                val body = response.body()
                // Success needs an HTTP 2xx, a parsed body and body.success together. A 2xx answer
                // with success false goes to the else branch and shows the server's error text.
                if (response.isSuccessful && body != null && body.success) {
                    _uiState.update { it.copy(loadingOpen = false, openPickLists = body.lists) }
                } else {
                    // Without a server error text the message carries the status code, for example
                    // "(HTTP 500)".
                    _uiState.update { it.copy(
                        loadingOpen = false,
                        error = body?.error ?: "Kommissionierlisten konnten nicht geladen werden (HTTP ${response.code()})"
                    ) }
                }
            } catch (e: Exception) {
                // Network and parsing exceptions end up here. A null exception message falls back
                // to a generic network text.
                _uiState.update { it.copy(loadingOpen = false, error = e.message ?: "Netzwerkfehler") }
            }
        }
    }

    /**
     * Kommissionierliste starten: markiert sie als in Bearbeitung und lädt die
     * Positionen. Liegt sie bereits bei einem anderen Gerät, wird gewarnt.
     */
    fun openPickList(id: String) {
        // This pre-check uses the overview from the last load, so only lists already flagged
        // lockedByOther are refused without a network call. A lock taken since then is caught by
        // the 409 branch below.
        val list = _uiState.value.openPickLists.firstOrNull { it.id == id && it.lockedByOther }
        if (list != null) {
            // The device name is optional and is replaced by a generic phrase when the server
            // sends none.
            sounds.error()
            _uiState.update { it.copy(
                error = "Liste wird gerade von ${list.lockedByDeviceName ?: "einem anderen Gerät"} bearbeitet."
            ) }
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(busy = true, error = null) }
            try {
                // Zuerst Lock setzen — scheitert mit 409, wenn schon belegt.
                val start = api.startPickingList(id)
                // A 409 from the lock call stops the opening. Step, items and pickListId keep
                // their old values, and only busy and the error text change.
                if (start.code() == 409) {
                    sounds.error()
                    // Reload first: it clears the error when it starts, the text below must stay.
                    loadOpenPickLists() // Übersicht aktualisieren
                    _uiState.update { it.copy(
                        busy = false,
                        error = "Liste wird gerade an einem anderen Gerät bearbeitet."
                    ) }
                    return@launch
                }

                // Begründungen für Auspackfehlmengen laden (best-effort).
                loadShortfallReasons()

                val response = api.getPickingListItems(id, warehouseRepository.getActiveWarehouseId())
                val body = response.body()
                if (response.isSuccessful && body != null && body.success) {
                    val items = body.items.map { PickItemState(it) }
                    // firstOpen is -1 when every position is done. getOrNull(-1) then gives null,
                    // and prefillQuantity returns 0 for the quantity field.
                    val firstOpen = items.indexOfFirst { !it.done }
                    // This resets every per-list field that a previous list may have left behind:
                    // confirmed location, check-in index and package data. The server's settings
                    // for prefill, confirmScan, quantityEntry and the location scan are stored
                    // here and steer all later scans of this list.
                    _uiState.update { it.copy(
                        busy = false,
                        step = PickingStep.PICKING,
                        infoMessage = null,
                        pickListId = id,
                        pickListNumber = body.pickListNumber,
                        orderNumber = body.orderNumber,
                        items = items,
                        currentIndex = firstOpen,
                        quantityInput = prefillQuantity(body.quantityPrefill, items.getOrNull(firstOpen)),
                        expirySelectionMode = body.expirySelectionMode,
                        requireLocationScan = body.requireLocationScan,
                        usesStorageLocations = body.usesStorageLocations,
                        activeLocationCode = null,
                        quantityPrefill = body.quantityPrefill,
                        confirmScan = body.confirmScan,
                        quantityEntry = body.quantityEntry,
                        checkInIndex = null,
                        packageQty = 1,
                        packageLabel = null,
                        packageHint = null,
                    ) }
                } else {
                    // A failed item load leaves the step unchanged, so the overview stays visible
                    // together with the error.
                    _uiState.update { it.copy(
                        busy = false,
                        error = body?.error ?: "Positionen konnten nicht geladen werden"
                    ) }
                }
            } catch (e: Exception) {
                _uiState.update { it.copy(busy = false, error = e.message ?: "Netzwerkfehler") }
            }
        }
    }

    // ---------- Kommissionierauftrag anlegen ----------

    /** Anlege-Ablauf starten: offene, kommissionierfähige Aufträge laden. */
    fun startCreateFlow() {
        // The step switches before either load finishes, so the screen changes immediately. The
        // two loads run as independent coroutines.
        _uiState.update { it.copy(step = PickingStep.CREATE_ORDERS, error = null, infoMessage = null) }
        loadPickableOrders()
        loadTemplates()
    }

    /**
     * Unlike loadOpenPickLists, there is no guard against a second call while a load is running.
     */
    fun loadPickableOrders() {
        viewModelScope.launch {
            _uiState.update { it.copy(loadingPickableOrders = true, error = null) }
            try {
                val response = api.getMdePickableOrders(warehouseRepository.getActiveWarehouseId())
                val body = response.body()
                if (response.isSuccessful && body != null && body.success) {
                    _uiState.update { it.copy(
                        loadingPickableOrders = false,
                        pickableOrders = body.orders,
                    ) }
                } else {
                    _uiState.update { it.copy(
                        loadingPickableOrders = false,
                        error = body?.error ?: "Aufträge konnten nicht geladen werden (HTTP ${response.code()})"
                    ) }
                }
            } catch (e: Exception) {
                _uiState.update { it.copy(
                    loadingPickableOrders = false,
                    error = e.message ?: "Netzwerkfehler"
                ) }
            }
        }
    }

    /** Konfigurierte Listenvorlagen laden (für den Schnell-Start). */
    fun loadTemplates() {
        // No loading flag is set. On any failure the previous template list stays as it is.
        viewModelScope.launch {
            try {
                val response = api.getPickingTemplates(warehouseRepository.getActiveWarehouseId())
                val body = response.body()
                if (response.isSuccessful && body != null && body.success) {
                    _uiState.update { it.copy(templates = body.templates) }
                }
            } catch (_: Exception) {
                // Vorlagen sind optional – Fehler still ignorieren.
            }
        }
    }

    /**
     * Aus einer Listenvorlage genau EINE Liste anlegen — die gewählten Aufträge
     * werden serverseitig nach den Vorlagen-Kriterien zusammengestellt.
     */
    fun createFromTemplate(template: MdePicklistTemplateDto) {
        // Taps are dropped while another busy operation runs. The check reads the snapshot before
        // launch, and busy is only set inside the coroutine.
        if (_uiState.value.busy) return
        viewModelScope.launch {
            _uiState.update { it.copy(busy = true, error = null) }
            try {
                // orderIds is empty and templateId is set, so the order selection is left to the
                // server.
                val response = api.createPickingList(
                    MdeCreateWaveRequest(
                        orderIds = emptyList(),
                        warehouseId = warehouseRepository.getActiveWarehouseId(),
                        templateId = template.id,
                    )
                )
                val body = response.body()
                if (response.isSuccessful && body != null && body.success) {
                    // On success the flow returns to SELECT with a confirmation text and reloads
                    // the overview at 225, so the new list appears there.
                    sounds.bookingComplete()
                    _uiState.update { it.copy(
                        busy = false,
                        step = PickingStep.SELECT,
                        infoMessage = "${template.name}: Kommissionierliste angelegt",
                        selectedOrderIds = emptySet(),
                    ) }
                    loadOpenPickLists()
                } else {
                    sounds.error()
                    _uiState.update { it.copy(
                        busy = false,
                        error = body?.error ?: "Liste konnte nicht angelegt werden (HTTP ${response.code()})"
                    ) }
                }
            } catch (e: Exception) {
                sounds.error()
                _uiState.update { it.copy(busy = false, error = e.message ?: "Netzwerkfehler") }
            }
        }
    }

    /**
     * remove returns false when the id was absent, and the id is then added, so each call flips
     * membership. For example, {A} with A gives {}, and {} with A gives {A}.
     */
    fun toggleOrder(orderId: String) {
        _uiState.update { state ->
            val sel = state.selectedOrderIds.toMutableSet()
            if (!sel.remove(orderId)) sel.add(orderId)
            state.copy(selectedOrderIds = sel)
        }
    }

    fun clearOrderSelection() {
        _uiState.update { it.copy(selectedOrderIds = emptySet()) }
    }

    /** Eine Kommissionierliste für alle gewählten Aufträge anlegen (Sammelauswahl). */
    fun createList() {
        // The selection is copied before launch, so changes made during the request do not alter
        // what is sent. On success the selection is cleared anyway.
        val ids = _uiState.value.selectedOrderIds.toList()
        // An empty selection is rejected locally with an error sound and never reaches the server.
        if (ids.isEmpty()) {
            sounds.error()
            _uiState.update { it.copy(error = "Bitte mindestens einen Auftrag wählen.") }
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(busy = true, error = null) }
            try {
                val response = api.createPickingList(
                    MdeCreateWaveRequest(
                        orderIds = ids,
                        warehouseId = warehouseRepository.getActiveWarehouseId(),
                    )
                )
                val body = response.body()
                if (response.isSuccessful && body != null && body.success) {
                    sounds.bookingComplete()
                    // The text depends on the count: one order gives the short text, and three
                    // give "für 3 Aufträge".
                    _uiState.update { it.copy(
                        busy = false,
                        step = PickingStep.SELECT,
                        infoMessage = if (ids.size == 1) "Kommissionierliste angelegt"
                               else "Kommissionierliste für ${ids.size} Aufträge angelegt",
                        selectedOrderIds = emptySet(),
                    ) }
                    loadOpenPickLists()
                } else {
                    sounds.error()
                    _uiState.update { it.copy(
                        busy = false,
                        error = body?.error ?: "Liste konnte nicht angelegt werden (HTTP ${response.code()})"
                    ) }
                }
            } catch (e: Exception) {
                sounds.error()
                _uiState.update { it.copy(busy = false, error = e.message ?: "Netzwerkfehler") }
            }
        }
    }

    /**
     * Kommissionierliste für einen Auftrag anlegen. Bei fehlendem Bestand fragt
     * die WAWI nach einer Teillieferbestätigung -> dann Prüfhinweis anzeigen.
     */
    fun createFromOrder(orderId: String, allowPartial: Boolean = false) {
        // There is no busy guard here, so every call sends a request.
        viewModelScope.launch {
            // Any earlier partial-delivery prompt is cleared before the request, so the prompt
            // only shows again if this answer asks for it.
            _uiState.update { it.copy(
                busy = true,
                error = null,
                infoMessage = null,
                partialPromptOrderId = null,
                partialPromptMessage = null,
            ) }
            try {
                val response = api.createMdePickList(MdeCreatePickListRequest(orderId, allowPartial))
                // For non-2xx answers the raw error body is parsed with Gson into the same
                // response type, which keeps the code and error fields readable for the 409 check.
                // A parse failure yields null and falls to the generic branch.
                val body = response.body() ?: response.errorBody()?.string()?.let { runCatching { Gson().fromJson(it, MdeCreatePickListResponse::class.java) }.getOrNull() }
                if (response.isSuccessful && body != null && body.success) {
                    sounds.bookingComplete()
                    _uiState.update { it.copy(
                        busy = false,
                        step = PickingStep.SELECT,
                        infoMessage = "Kommissionierliste ${body.pickListNumber ?: ""} erstellt"
                    ) }
                    loadOpenPickLists()
                } else if (response.code() == 409 && body?.error == "INSUFFICIENT_STOCK") {
                    // Nicht genug Bestand -> Nutzer muss Teillieferung bestätigen
                    sounds.error()
                    // A 409 with INSUFFICIENT_STOCK is not shown as an error. It stores orderId so
                    // that confirmPartialDelivery can resend the same order with allowPartial =
                    // true.
                    _uiState.update { it.copy(
                        busy = false,
                        partialPromptOrderId = orderId,
                        partialPromptMessage = body.message
                            ?: "Nicht genügend Bestand. Als Teillieferung anlegen?"
                    ) }
                } else {
                    sounds.error()
                    // The server's readable message is preferred over its error code, and both
                    // fall back to a fixed text.
                    _uiState.update { it.copy(
                        busy = false,
                        error = body?.message ?: body?.error ?: "Kommissionierliste konnte nicht angelegt werden"
                    ) }
                }
            } catch (e: Exception) {
                sounds.error()
                _uiState.update { it.copy(busy = false, error = e.message ?: "Netzwerkfehler") }
            }
        }
    }

    /** Teillieferung bestätigen -> Liste mit vorhandenem Bestand anlegen. */
    fun confirmPartialDelivery() {
        // With no pending prompt this does nothing. The resent request clears the prompt fields
        // again at its start.
        val orderId = _uiState.value.partialPromptOrderId ?: return
        createFromOrder(orderId, allowPartial = true)
    }

    fun dismissPartialDelivery() {
        // Only the prompt fields are cleared. No request is sent and the order is not created.
        _uiState.update { it.copy(partialPromptOrderId = null, partialPromptMessage = null) }
    }

    /** Scan-Ereignis verarbeiten (Kamera + Hardware). Je nach Schritt: Picken oder Tracking. */
    fun onScan(code: String) {
        // Scans during SELECT, CREATE_ORDERS, DONE or any other step are dropped without a sound.
        when (_uiState.value.step) {
            PickingStep.PICKING -> onScanPicking(code)
            PickingStep.TRACKING -> onScanTracking(code)
            else -> {}
        }
    }

    private fun onScanPicking(code: String) {
        val st = _uiState.value
        // The first position whose matches accepts the code wins. When several positions match,
        // the lowest index is chosen.
        val index = st.items.indexOfFirst { it.matches(code) }
        // A code that matches no item is tried as a location only while a location scan is
        // pending. Otherwise it gets the "not in this list" hint.
        if (index < 0) {
            // Lagerplatz-Scan? Nur wenn passende offene Position existiert.
            if (st.locationScanPending && tryConfirmLocation(code)) return

            sounds.error()
            _uiState.update {
                it.copy(infoMessage = "Artikel nicht in dieser Liste: $code")
            }
            return
        }

        // When locationCheckActive is set, three checks run in order: a location must be
        // confirmed, the item must match that location, and the plan's guided target must equal
        // it.
        val item = st.items[index]

        // Gescannter Lagerplatz muss zur Position passen.
        if (st.locationCheckActive) {
            val active = st.activeLocationCode
            if (active == null) {
                sounds.error()
                // The hint names the item's storageLocation when there is one, for example " —
                // erwartet: A-01". Otherwise it is left out.
                val hint = item.dto.storageLocation?.let { " — erwartet: $it" } ?: ""
                _uiState.update { it.copy(infoMessage = "Bitte zuerst den Lagerplatz scannen$hint") }
                return
            }
            if (!item.matchesLocation(active)) {
                sounds.error()
                // The first of several locations is shown, with the single storageLocation as a
                // fallback.
                val expected = item.dto.storageLocations.firstOrNull() ?: item.dto.storageLocation
                val name = item.dto.name ?: item.dto.sku
                val hint = expected?.let { " — erwartet: $it" } ?: ""
                _uiState.update {
                    it.copy(infoMessage = "$name liegt nicht auf $active$hint. Erst den Platz scannen.")
                }
                return
            }

            // Mehrere Plätze: nur auf dem geführten Ziel darf gebucht werden.
            val target = item.nextStep?.locationCode?.trim()
            // This check is skipped when nextStep has no code or when st.isLocationFreed(item) is
            // true. Codes are compared without regard to case, so "a-01" passes for target "A-01".
            if (!target.isNullOrEmpty()
                && !st.isLocationFreed(item)
                && !target.equals(active, ignoreCase = true)
            ) {
                sounds.error()
                val name = item.dto.name ?: item.dto.sku
                _uiState.update {
                    it.copy(
                        infoMessage = "$name wird auf $target gesammelt, nicht auf $active. " +
                            "Bitte dorthin gehen — oder „Von anderem Platz“ wählen."
                    )
                }
                return
            }
        }

        // Gebinde/Karton erkannt?
        val factor = item.packagingFactorFor(code)
        if (st.confirmScan) {
            // Bestätigungsmodus: erster Scan öffnet den Bestätigen-Block, der zweite Scan
            // desselben Artikels bucht. Ein Scan eines anderen Artikels wechselt die Position.
            if (st.checkInIndex == null) {
                beginCheckIn(index, item, factor)
                return
            }
            // A second scan of the same position books. The package size comes from the check-in:
            // quantityInput 2 with packageQty 6 books 12.
            if (st.checkInIndex == index) {
                // The amount goes to confirmCheckIn, which either opens tracking or books
                // directly.
                val amount = st.quantityInput * st.packageQty
                sounds.scanSuccess()
                confirmCheckIn(amount)
                return
            }
            // Anderer Artikel als die Bestätigungsposition: Bestätigen zurücknehmen und neu wählen.
            beginCheckIn(index, item, factor)
            return
        }

        // Ohne Bestätigungsmodus: Artikel öffnen und Menge befüllen.
        sounds.scanSuccess()
        // A package scan sets the quantity to the factor, for example 6 for a carton of 6. A
        // single-piece scan falls back to the list's prefill rule.
        val newQty = if (factor > 1) factor else prefillQuantity(st.quantityPrefill, item)
        _uiState.update {
            it.copy(
                currentIndex = index,
                quantityInput = newQty,
                infoMessage = if (factor > 1) "Karton erkannt — $factor Stück" else null,
            )
        }
    }

    /** Bestätigungsmodus: Artikel als Eincheck-Vorgang öffnen. */
    private fun beginCheckIn(index: Int, item: PickItemState, factor: Int) {
        val st = _uiState.value
        val remaining = remainingOf(item)
        // A package is only used when at least one whole package fits into the remaining amount.
        // That amount comes from remainingOf, so it is limited by the next plan step.
        val packagingFits = factor > 1 && remaining >= factor
        // Die offene Menge wird nur vorbelegt, wenn Mengeneingabe aktiv ist und nicht "one" vorbelegt wird.
        val prefill = st.quantityEntry && st.quantityPrefill != "one"
        // Worked values: remaining 14 with factor 6 and prefill gives 14 / 6 = 2 packages of 6.
        // Without prefill it gives 1 package. Factor 1 with prefill gives 14 pieces. Remaining 4
        // with factor 6 does not fit, so it gives 4 pieces with prefill or 1 without.
        val computed = when {
            packagingFits && prefill -> remaining / factor
            packagingFits -> 1
            prefill -> remaining
            else -> 1
        }
        sounds.scanSuccess()
        _uiState.update {
            val pkg = if (packagingFits) factor else 1
            val pkgLabel = if (packagingFits) item.packagingLabelFor(factor) else null
            // The hint appears only when a package was scanned but does not fit, for example
            // "Karton fasst 6 Stk., offen sind nur 4".
            val hint = if (factor > 1 && !packagingFits) {
                val l = item.packagingLabelFor(factor) ?: "Gebinde"
                "$l fasst $factor Stk., offen sind nur $remaining — bitte einzeln scannen"
            } else null
            // quantityInput is kept at 1 or more. packageQty stays 1 unless a package fits, so the
            // later amount multiplies correctly.
            it.copy(
                error = null,
                infoMessage = null,
                currentIndex = index,
                quantityInput = computed.coerceAtLeast(1),
                checkInIndex = index,
                packageQty = pkg,
                packageLabel = pkgLabel,
                packageHint = hint,
            )
        }
    }

    /** Bestätigungsmodus abbrechen. */
    fun cancelCheckIn() {
        // The package fields go back to single pieces, so a later confirmation does not multiply
        // by an old factor.
        _uiState.update { it.copy(checkInIndex = null, packageQty = 1, packageLabel = null, packageHint = null) }
    }

    /** Bestätigungsmodus: Vorgang mit fester Menge buchen, danach Flow wie gewohnt. */
    fun confirmCheckIn(qty: Int) {
        val st = _uiState.value
        // Without a current item nothing happens, and the check-in fields stay set.
        val item = st.current ?: return
        // Bestätigte Menge in die Mengenanzeige (für Tracking/Shortfall).
        _uiState.update {
            // The confirmed amount is written into quantityInput before routing. The tracking step
            // uses that field as the serial target and as the booked quantity.
            it.copy(quantityInput = qty, checkInIndex = null, packageQty = 1, packageLabel = null, packageHint = null)
        }
        // When tracking is needed the tracking inputs are reset, as in confirmPick. Otherwise the
        // amount is booked at once with no batch, expiry or serials.
        if (item.needsTracking) {
            _uiState.update {
                it.copy(
                    step = PickingStep.TRACKING,
                    error = null,
                    infoMessage = null,
                    batchInput = "",
                    expiryInput = null,
                    manualExpiryEntry = false,
                    serialInputs = emptyList(),
                )
            }
        } else {
            doPick(qty, null, null, null)
        }
    }

    /** Begründungen für Auspack-Fehlmengen laden (best-effort, einmalig). */
    fun loadShortfallReasons() {
        // Reasons load only while the list is empty. An empty or failed answer leaves it empty, so
        // a later call tries again.
        if (_uiState.value.shortfallReasons.isNotEmpty()) return
        viewModelScope.launch {
            try {
                val resp = api.packShortfallReasons()
                val body = resp.body()
                if (resp.isSuccessful && body != null && body.success) {
                    val opts = body.reasons.map {
                        // The four reason fields are passed by position into
                        // ShortfallReasonOption.
                        ShortfallReasonOption(
                            it.key, it.label, it.internalOnly, it.restockable
                        )
                    }
                    _uiState.update { it.copy(shortfallReasons = opts) }
                }
            } catch (_: Exception) { /* Begründungsliste ist optional */ }
        }
    }

    fun clearActiveLocation() {
        _uiState.update { it.copy(activeLocationCode = null, infoMessage = null) }
    }

    /**
     * Scan ist ein Lagerplatz (kein EAN/Serial/Batch)? Dann ggf. bestätigen. True = verarbeitet.
     */
    private fun tryConfirmLocation(code: String): Boolean {
        // Surrounding whitespace is removed. Blank codes are never treated as locations.
        val c = code.trim()
        if (c.isEmpty()) return false
        val st = _uiState.value
        // Only an open position with hasRealLocation that matches the code makes the scan count as
        // a location. Otherwise the caller shows the "not in this list" hint.
        val known = st.items.any { !it.done && it.hasRealLocation && it.matchesLocation(c) }
        if (!known) return false

        // This count includes every open position that matches, even those without
        // hasRealLocation, for example "3 Position(en) hier".
        val matches = st.items.count { !it.done && it.matchesLocation(c) }
        sounds.scanSuccess()
        _uiState.update {
            it.copy(
                activeLocationCode = c,
                infoMessage = "Lagerplatz $c bestätigt — $matches Position(en) hier",
            )
        }
        return true
    }

    /** Aktuelle Position überspringen — sie wandert ans Listenende und wird später erneut angeboten. */
    fun skipCurrentPosition() {
        // Example: items [A, B, C] with A current gives [B, C, A]. The first open item then
        // becomes current, and if A is the only open one it returns at index 2. A currentIndex
        // outside the list, such as -1, leaves the state unchanged.
        _uiState.update { st ->
            val item = st.items.getOrNull(st.currentIndex) ?: return@update st
            val updatedItems = st.items.toMutableList().apply {
                removeAt(st.currentIndex)
                add(item)
            }
            val nextOpen = updatedItems.indexOfFirst { !it.done }
            // checkInIndex is cleared because moving an item shifts the indices after it.
            st.copy(items = updatedItems, currentIndex = nextOpen, checkInIndex = null, quantityInput = prefillQuantity(st.quantityPrefill, updatedItems.getOrNull(nextOpen)), infoMessage = "${item.dto.name ?: item.dto.sku ?: "Position"} übersprungen — kommt später erneut.")
        }
    }

    /** Freies-Lagern: Artikel darf ab jetzt auf JEDEM Lagerplatz gebucht werden. */
    fun allowAnyLocationForCurrent() {
        _uiState.update { st ->
            val item = st.current ?: return@update st
            // An item without articleId cannot be released, and the state then stays unchanged.
            // The id is added to a set, so releasing twice has no extra effect.
            val articleId = item.dto.articleId ?: return@update st
            val name = item.dto.name ?: item.dto.sku ?: "Position"
            st.copy(
                freeLocationArticles = st.freeLocationArticles + articleId,
                infoMessage = "$name: Platz freigegeben — jeder Lagerplatz mit diesem Artikel zählt.",
            )
        }
    }

    /** Mehrere-Plätze-Artikel: den Menge-0-Vorgang auf seinem GEFÜHRTEN Platz erfassen. */
    fun askLocationEmpty() {
        _uiState.update { st ->
            val item = st.current ?: return@update st
            // The confirmed location has priority, then the guided plan step. Blank codes count as
            // missing.
            val code = st.activeLocationCode?.trim()?.takeIf { it.isNotEmpty() }
                ?: item.nextStep?.locationCode?.trim()?.takeIf { it.isNotEmpty() }
            // Plan rows are summed for the chosen code, ignoring case. For example, rows A-01:3,
            // B-02:2 and a-01:1 with code "A-01" give 4. Without a code the whole plan is summed.
            val expected = if (code != null) {
                item.dto.pickPlan.filter { it.locationCode?.trim().equals(code, ignoreCase = true) }.sumOf { it.quantity }
            } else item.dto.pickPlan.sumOf { it.quantity }
            // The prompt keeps the position index and code so that confirmLocationEmpty acts on
            // this position.
            st.copy(emptyPromptIndex = st.currentIndex, emptyPromptCode = code, emptyPromptQty = expected)
        }
    }

    fun cancelLocationEmpty() {
        _uiState.update { it.copy(emptyPromptIndex = null, emptyPromptCode = null, emptyPromptQty = 0) }
    }

    fun confirmLocationEmpty() {
        val st = _uiState.value
        // With no prompt open nothing happens.
        val idx = st.emptyPromptIndex ?: return
        // Begründungen verfügbar → Schwund-Grund wählen; sonst direkt erfassen.
        if (st.shortfallReasons.isNotEmpty()) {
            // When reasons exist the prompt hands over to the reason choice without its code.
            // chooseShortfallReason works the code out again from activeLocationCode or nextStep.
            _uiState.update {
                it.copy(emptyPromptIndex = null, emptyPromptCode = null, emptyPromptQty = 0, reasonPromptIndex = idx)
            }
            return
        }
        // Without reasons the write-off goes out at once with a null reason.
        writeOffLocation(idx, st.emptyPromptCode, null)
    }

    /** Schwund-Grund gewählt → mit Grund Menge 0 erfassen. */
    fun chooseShortfallReason(reason: String?) {
        val st = _uiState.value
        val idx = st.reasonPromptIndex ?: return
        val item = st.items.getOrNull(idx)
        val code = st.activeLocationCode?.trim()?.takeIf { it.isNotEmpty() }
            ?: item?.nextStep?.locationCode?.trim()?.takeIf { it.isNotEmpty() }
        // A null reason keeps the previous lastShortfallReason, but the write-off below is still
        // sent with null.
        _uiState.update { it.copy(reasonPromptIndex = null, lastShortfallReason = reason ?: it.lastShortfallReason) }
        writeOffLocation(idx, code, reason)
    }

    fun dismissShortfallReason() {
        _uiState.update { it.copy(reasonPromptIndex = null) }
    }

    /**
     * Erfasst am GEFÜHRTEN Platz Menge 0 (der Artikel ist dort leer) und meldet das der WAWI.
     * Die Position übernimmt den zurückgelieferten Buchungsplan.
     */
    private fun writeOffLocation(idx: Int, code: String?, reason: String?) {
        // A stale index, a missing pickListId or a missing articleId ends the call before busy is
        // set, so nothing visible changes.
        val st = _uiState.value
        val item = st.items.getOrNull(idx) ?: return
        val plId = st.pickListId ?: return
        val articleId = item.dto.articleId ?: return
        // busy is set and the prompt is closed before the request starts, so repeated taps see
        // busy.
        _uiState.update { it.copy(busy = true, emptyPromptIndex = null, emptyPromptCode = null, emptyPromptQty = 0) }
        viewModelScope.launch {
            try {
                val reqId = UUID.randomUUID().toString()
                // openQuantity never goes below 0: required 10 with picked 12 sends 0. A missing
                // code is sent as an empty string.
                val resp = api.pickingListLocationEmpty(
                    plId,
                    MdeLocationEmptyRequest(
                        articleId = articleId,
                        locationCode = code ?: "",
                        openQuantity = (item.required - item.pickedQty).coerceAtLeast(0),
                        warehouseId = warehouseRepository.getActiveWarehouseId(),
                        reason = reason,
                        clientRequestId = reqId,
                    )
                )
                val body = resp.body()
                if (resp.isSuccessful && body != null && body.success) {
                    sounds.scanSuccess()
                    _uiState.update { s ->
                        val items = s.items.toMutableList()
                        val cur = items.getOrNull(idx) ?: return@update s.copy(busy = false)
                        // Only the item's pickPlan is replaced with the server's plan. pickedQty
                        // stays as it was.
                        items[idx] = cur.copy(dto = cur.dto.copy(pickPlan = body.pickPlan))
                        // Nächster Fundort mit Menge für den Hinweis.
                        val nextCode = body.pickPlan.firstOrNull { it.quantity > 0 }?.locationCode
                        // Prefill passt sich dem neuen Plan-Schritt an — sonst wäre die
                        // Füllmenge des leer gemeldeten Platzes falsch für den nächsten Lagerplatz.
                        val nextQty = prefillQuantity(s.quantityPrefill, items.getOrNull(idx))
                        // Clearing activeLocationCode means the next location has to be scanned
                        // again when the location check is active.
                        s.copy(
                            busy = false,
                            items = items,
                            quantityInput = nextQty,
                            activeLocationCode = null,
                            infoMessage = "$code ausgebucht (${body.writtenOff} Stk.) — " +
                                (if (nextCode != null) "weiter auf $nextCode." else "kein weiterer Platz mit diesem Artikel."),
                        )
                    }
                } else {
                    sounds.error()
                    // Without a parsed body, the first "error" string value is pulled from the raw
                    // error body with a pattern. If none is found, a fixed retry text is shown.
                    val errText = body?.error
                        ?: resp.errorBody()?.string()?.let {
                            Regex("\"error\"\\s*:\\s*\"([^\"]+)").find(it)?.groupValues?.get(1)
                        }
                    _uiState.update {
                        it.copy(busy = false, error = errText ?: "Nicht ausgebucht — bitte erneut versuchen.")
                    }
                }
            } catch (e: Exception) {
                sounds.error()
                _uiState.update { it.copy(busy = false, error = e.message ?: "Netzwerkfehler") }
            }
        }
    }

    /** Scan im Tracking-Schritt: Seriennummer oder neue Chargennummer übernehmen. */
    private fun onScanTracking(code: String) {
        // Tracking scans need a current item.
        val item = _uiState.value.current ?: return
        when {
            // When both flags are set, serial tracking wins. A batch scan replaces batchInput
            // completely.
            item.dto.trackSerial -> onSerialScanned(code)
            item.dto.trackBatch -> {
                onBatchChange(code)
                sounds.scanSuccess()
            }
            else -> {}
        }
    }

    /** Manuelle Auswahl einer Position in der Pick-Positionsliste. */
    fun selectItem(index: Int) {
        // An index outside the list is ignored. Check-in fields are not reset here.
        val item = _uiState.value.items.getOrNull(index) ?: return
        _uiState.update { it.copy(
            currentIndex = index,
            quantityInput = prefillQuantity(it.quantityPrefill, item),
        ) }
    }

    /** Obergrenze des Mengen-Pickers: offene (noch nicht gepickte) Menge der aktuellen Position. */
    private fun maxMenge(st: PickingUiState): Int? =
        st.current?.let { (it.required - it.pickedQty).coerceAtLeast(1) }

    /** Plus möglich? Misst sich immer an der offenen Menge der aktuellen Position. */
    val plusMoeglich: Boolean
        get() {
            // With no current item, plus stays allowed. Otherwise plus is allowed while the input
            // is below the open amount.
            val st = _uiState.value
            // maxMenge is at least 1 even for a fully picked position: required 5 with picked 5
            // gives 1.
            val max = maxMenge(st) ?: return true
            return st.quantityInput < max
        }

    fun incQuantity() {
        _uiState.update { st ->
            val max = maxMenge(st)
            val next = st.quantityInput + 1
            // The cap matches plusMoeglich. For example, required 8 with picked 3 caps at 5, so 5
            // + 1 stays 5.
            st.copy(quantityInput = if (max != null) next.coerceAtMost(max) else next)
        }
    }

    fun decQuantity() {
        // Decrementing stops at 0, while the upper cap from maxMenge is at least 1.
        _uiState.update { st -> st.copy(quantityInput = (st.quantityInput - 1).coerceAtLeast(0)) }
    }

    fun setQuantity(q: Int) {
        _uiState.update { st ->
            val max = maxMenge(st)
            // Negative input becomes 0 first, then the open-amount cap applies. For example, 20
            // with 5 open gives 5.
            var clean = q.coerceAtLeast(0)
            if (max != null) clean = clean.coerceAtMost(max)
            st.copy(quantityInput = clean)
        }
    }

    fun onBatchChange(value: String) {
        _uiState.update { it.copy(batchInput = value) }
    }

    /**
     * A null value clears the chosen expiry.
     */
    fun onExpiryChange(iso: String?) = _uiState.update { it.copy(expiryInput = iso) }

    /** Picklisten-Modus „Charge wählen“: übernimmt eine bestehende Charge samt Menge. */
    fun onExpiryLotChosen(lot: MdeExpiryLotDto) {
        // A lot without batchNumber keeps the typed batch. A lot quantity of 4 cuts an input of 10
        // to 4 and is stored for the partial check in doPick. A quantity of 0 or less leaves the
        // input as it is and stores null.
        _uiState.update { st ->
            st.copy(
                batchInput = lot.batchNumber ?: st.batchInput,
                expiryInput = lot.expiryDate,
                manualExpiryEntry = false,
                // Menge auf den Bestand der Charge begrenzen.
                quantityInput = if (lot.quantity > 0) st.quantityInput.coerceAtMost(lot.quantity) else st.quantityInput,
                // Chargenmenge merken (für die Teillieferungs-Erkennung beim Picken).
                gewaehlteChargeMenge = lot.quantity.takeIf { it > 0 },
            )
        }
    }

    /** Picklisten-Modus: freie Neuerfassung (bestehende Chargen nicht übernehmen). */
    fun startManualExpiryEntry() = _uiState.update { it.copy(expiryInput = null, manualExpiryEntry = true) }

    /** Seriennummer im Tracking-Schritt erfassen; Duplikate und Überzahl werden abgewiesen. */
    fun onSerialScanned(raw: String) {
        val s = raw.trim()
        if (s.isEmpty()) return
        val st = _uiState.value
        // The target is at least 1, so a quantityInput of 0 still accepts one serial.
        val target = st.quantityInput.coerceAtLeast(1)
        // Duplicates are matched without regard to case, so "sn1" is refused after "SN1".
        if (st.serialInputs.any { it.equals(s, ignoreCase = true) }) {
            sounds.error()
            _uiState.update { it.copy(infoMessage = "Seriennummer bereits erfasst") }
            return
        }
        // Once the target count is reached, any further serial is refused with a hint instead of
        // being added.
        if (st.serialInputs.size >= target) {
            sounds.error()
            _uiState.update { it.copy(infoMessage = "Bereits $target Seriennummern erfasst") }
            return
        }
        sounds.scanSuccess()
        _uiState.update { it.copy(serialInputs = it.serialInputs + s, infoMessage = null) }
    }

    fun removeSerial(serial: String) = _uiState.update {
        // Every entry exactly equal to the given serial is removed.
        it.copy(serialInputs = it.serialInputs.filter { s -> s != serial })
    }

    /** Zurück von Tracking in die Positionsansicht. */
    fun cancelTracking() = _uiState.update { it.copy(step = PickingStep.PICKING, error = null, infoMessage = null) }

    // ---------- Pick-Logik ----------

    /** 'Pick bestätigen': ohne Tracking direkt picken, sonst Tracking-Schritt öffnen. */
    fun confirmPick() {
        val item = _uiState.value.current ?: return
        // The tracking inputs are reset so that the batch, expiry or serials of an earlier
        // position do not carry over.
        if (item.needsTracking) {
            _uiState.update {
                it.copy(
                    step = PickingStep.TRACKING,
                    error = null,
                    infoMessage = null,
                    batchInput = "",
                    expiryInput = null,
                    manualExpiryEntry = false,
                    serialInputs = emptyList(),
                )
            }
        } else {
            // The quantity is booked exactly as it stands in the input field, with no tracking
            // data.
            doPick(_uiState.value.quantityInput, null, null, null)
        }
    }

    /** 'Tracking bestätigen': sperrt, bis Seriennummern vollzählig bzw. Charge(n) da sind. */
    fun confirmTracking() {
        val st = _uiState.value
        val item = st.current ?: return
        // While st.trackingComplete is false the call does nothing, so the button cannot book
        // early.
        if (!st.trackingComplete) return

        // Serial-tracked items book the number of scanned serials, and others book quantityInput.
        // A blank batch and an empty serial list become null.
        val qty = if (item.dto.trackSerial) st.serialInputs.size else st.quantityInput
        val batch = st.batchInput.takeIf { it.isNotBlank() }
        val serials = st.serialInputs.takeIf { it.isNotEmpty() }
        doPick(qty, batch, st.expiryInput, serials)
    }

    private fun doPick(quantity: Int, batch: String?, expiry: String?, serials: List<String>?) {
        // This snapshot is taken before launch. The local update after success writes into
        // st.items at st.currentIndex from it, not from the state at the time of the answer.
        val st = _uiState.value
        val item = st.current ?: return
        val plId = st.pickListId ?: return

        viewModelScope.launch {
            // gewaehlteChargeMenge is cleared in the state, but the snapshot st still holds it for
            // the partial check below.
            _uiState.update { it.copy(busy = true, error = null, gewaehlteChargeMenge = null) }
            try {
                // newPicked is the running total for the position, and it is passed to the request
                // together with isPartial.
                val newPicked = item.pickedQty + quantity
                // Wird eine gewählte Charge vollständig entnommen und bleibt die Position dennoch
                // offen, gilt das nicht als Teillieferung.
                val ausKleinerCharge = st.gewaehlteChargeMenge?.let { quantity >= it } == true &&
                    newPicked < item.required
                // Example with required 10 and picked 0: picking 4 from a chosen lot of 4 gives
                // newPicked 4 with ausKleinerCharge true, so isPartial is false. Without a chosen
                // lot it is true, and picking all 10 is never partial.
                val isPartial = newPicked < item.required && !ausKleinerCharge

                // Eindeutige Buchungs-ID je Erfassung, auch über Wiederholungen hinweg.
                val requestId = UUID.randomUUID().toString()
                // Bei Gateway-Timeout erneut senden; Versuche als Hinweis anzeigen.
                val resp = retryOnGatewayTimeout(onRetry = { a, n ->
                    _uiState.update { it.copy(infoMessage = "Server-Zeitüberschreitung – erneuter Versuch $a/$n …") }
                }) {
                    api.requestPickItem(plId, item, newPicked, isPartial, expiry, batch, serials.orEmpty(), requestId)
                }
                // As in createFromOrder, an error body is parsed into MdeSimpleResponse so that
                // the 409 error code can be read.
                val body = resp.body() ?: resp.errorBody()?.string()?.let { runCatching { Gson().fromJson(it, MdeSimpleResponse::class.java) }.getOrNull() }
                val code = resp.code()
                // 409: Charge im Bestand unbekannt (unknown_lot) oder Liste an einem anderen
                // Gerät in Bearbeitung. Die Position bleibt geöffnet, zurück in den Picken-Modus.
                if (code == 409) {
                    sounds.error()
                    // unknown_lot shows the server's message, and any other 409 gets the lock
                    // text. The expiry inputs are cleared, while batch and serials stay.
                    val msg = if (body?.error == "unknown_lot")
                        body.message ?: "Diese Charge ist im Bestand nicht geführt. Bitte den Artikel zählen."
                    else "Liste wird gerade an einem anderen Gerät bearbeitet."
                    _uiState.update {
                        it.copy(
                            step = PickingStep.PICKING,
                            busy = false,
                            error = msg,
                            expiryInput = null,
                            manualExpiryEntry = false,
                        )
                    }
                    return@launch
                }
                if (resp.isSuccessful && body?.success == true) {
                    // Lokal aktualisieren
                    val updatedItems = st.items.toMutableList()
                    // The booked position gets its new total and the plan left after this
                    // quantity. The other items are copied unchanged.
                    updatedItems[st.currentIndex] = item.copy(pickedQty = newPicked, dto = item.dto.copy(pickPlan = item.planAfterPick(quantity)))

                    val nextOpen = updatedItems.indexOfFirst { !it.done }
                    // Either the server reports the list completed or no open item is left
                    // locally. Both end in DONE with currentIndex -1.
                    if (body.completed || nextOpen < 0) {
                        sounds.bookingComplete()
                        _uiState.update { it.copy(
                            busy = false,
                            step = PickingStep.DONE,
                            infoMessage = null,
                            items = updatedItems,
                            currentIndex = -1,
                        ) }
                    } else {
                        sounds.scanSuccess()
                        // The search starts at the top, so a position that is still partly open
                        // stays current after its booking.
                        _uiState.update { it.copy(
                            busy = false,
                            step = PickingStep.PICKING,
                            infoMessage = null,
                            items = updatedItems,
                            currentIndex = nextOpen,
                            quantityInput = prefillQuantity(it.quantityPrefill, updatedItems[nextOpen]),
                        ) }
                    }
                } else {
                    sounds.error()
                    // A failed booking returns to PICKING with the current inputs kept, so the
                    // user can try again.
                    _uiState.update { it.copy(
                        busy = false,
                        step = PickingStep.PICKING,
                        error = body?.error ?: "Picken fehlgeschlagen"
                    ) }
                }
            } catch (e: Exception) {
                sounds.error()
                _uiState.update { it.copy(
                    busy = false,
                    step = PickingStep.PICKING,
                    error = e.message ?: "Netzwerkfehler",
                ) }
            }
        }
    }

    fun backToList() {
        // This is a full reset, including shortfallReasons and templates, so the next list loads
        // its reasons again.
        _uiState.value = PickingUiState()
        loadOpenPickLists()
    }

    fun clearMessage() = _uiState.update { it.copy(error = null, infoMessage = null) }

    /** Offene Menge der Position, begrenzt auf die Menge des nächsten Plan-Schritts (mindestens 1). */
    private fun remainingOf(item: PickItemState?): Int {
        // Example: required 10 with picked 3 gives 7 open. A next step of 4 gives 4. A step of 0
        // or no step gives 7. A fully picked item gives 1.
        if (item == null) return 0
        val offen = (item.required - item.pickedQty).coerceAtLeast(1)
        val soll = item.nextStep?.quantity ?: return offen
        return if (soll > 0) minOf(offen, soll).coerceAtLeast(1) else offen
    }

    /**
     * No item gives 0, and the value "one" gives 1. Any other prefill setting uses remainingOf.
     */
    private fun prefillQuantity(prefill: String, item: PickItemState?): Int = when {
        item == null -> 0
        prefill == "one" -> 1
        else -> remainingOf(item)
    }
}
