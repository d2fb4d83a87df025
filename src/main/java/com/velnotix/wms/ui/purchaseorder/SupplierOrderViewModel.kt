/*
 * Runs goods receipt for supplier orders, moving through three steps. In IDENTIFY it lists the
 * open orders of the active warehouse, and a scan, a typed identifier or a tapped order loads that
 * order's detail and switches to DETAIL. In DETAIL each scan is resolved to an article and adds to
 * the captured quantity of the matching line; the screen can also edit quantities and tracking
 * data. book() sends the captured lines and moves to COMPLETED, and startNext or goBackOneStep
 * reset everything. All screen state sits in one StateFlow that is only replaced through copy, and
 * its step decides where incoming scans go.
 */
package com.velnotix.wms.ui.purchaseorder

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velnotix.wms.data.ScannerKeyEventCollector
import com.velnotix.wms.data.SoundFeedback
import com.velnotix.wms.data.WarehouseRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import de.velnotix.shared.scanner.BarcodeScanner
import de.velnotix.shared.scanner.ScanResult
import de.velnotix.shared.wawi.MdeArticleLookup
import de.velnotix.shared.wawi.SupplierOrderReceiveLine
import de.velnotix.shared.wawi.SupplierOrderReceiveRequest
import de.velnotix.shared.wawi.WaWiApiService
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Scans arrive from two sources, the barcode scanner flow and the key-event collector, and both
 * funnel into onScan; all coroutines run in viewModelScope, so they end when the ViewModel is
 * cleared.
 */
@HiltViewModel
class SupplierOrderViewModel @Inject constructor(
    private val scanner: BarcodeScanner,
    private val scannerKeys: ScannerKeyEventCollector,
    private val api: WaWiApiService,
    private val sounds: SoundFeedback,
    private val warehouseRepository: WarehouseRepository,
) : ViewModel() {

    /**
     * Single source of truth for the screen; every change goes through update with copy, so
     * collectors always see a whole, consistent snapshot.
     */
    private val _uiState = MutableStateFlow(SupplierOrderUiState())
    val uiState: StateFlow<SupplierOrderUiState> = _uiState.asStateFlow()

    init {
        // Only ScanResult.Success carries a barcode; any other result is dropped silently here.
        scanner.scanResults
            .onEach { result -> if (result is ScanResult.Success) onScan(result.barcode) }
            .launchIn(viewModelScope)
        scannerKeys.scans
            .onEach { barcode -> onScan(barcode) }
            .launchIn(viewModelScope)

        // The open-orders list is fetched once at construction; later it is fetched again only
        // through startNext or goBackOneStep.
        loadOpenOrders()
    }

    /**
     * Whitespace-only or empty scans are ignored before routing, so neither lookup path ever sees
     * a blank code.
     */
    private fun onScan(barcode: String) {
        val b = barcode.trim()
        if (b.isBlank()) return
        when (_uiState.value.step) {
            SupplierOrderStep.IDENTIFY -> performLookup(b)
            SupplierOrderStep.DETAIL -> handleDetailScan(b)
            // Scans after booking are dropped until the state is reset.
            SupplierOrderStep.COMPLETED -> Unit
        }
    }

    /**
     * Clearing errorMessage on each keystroke hides a stale lookup error as soon as the user edits
     * the input.
     */
    fun onIdentifierInputChange(value: String) {
        _uiState.update { it.copy(identifierInput = value, errorMessage = null) }
    }

    fun onDeliveryNoteChange(value: String) {
        _uiState.update { it.copy(deliveryNoteNumber = value) }
    }

    /**
     * Manual entry follows the same lookup path as a scan in IDENTIFY.
     */
    fun submitIdentifier() {
        val v = _uiState.value.identifierInput.trim()
        if (v.isBlank()) return
        performLookup(v)
    }

    /**
     * Failures, whether a non-2xx response, a null body, success false or an exception, only clear
     * loadingList and keep the previous openOrders.
     */
    private fun loadOpenOrders() {
        viewModelScope.launch {
            _uiState.update { it.copy(loadingList = true) }
            try {
                // The warehouse id is read on each call, so a changed active warehouse affects the
                // next reload.
                val res = api.listMdeSupplierOrders(warehouseId = warehouseRepository.getActiveWarehouseId())
                val body = res.body()
                _uiState.update {
                    if (res.isSuccessful && body != null && body.success) {
                        it.copy(loadingList = false, openOrders = body.orders)
                    } else {
                        it.copy(loadingList = false)
                    }
                }
            } catch (_: Exception) {
                _uiState.update { it.copy(loadingList = false) }
            }
        }
    }

    /**
     * The step guard drops a lookup that arrives after the screen has already left IDENTIFY, for
     * example a second scan racing the detail load.
     */
    private fun performLookup(query: String) {
        val q = query.trim()
        if (q.isBlank()) return
        if (_uiState.value.step != SupplierOrderStep.IDENTIFY) return

        // searching is set before the coroutine starts, so the UI shows progress at once; every
        // branch below resets it to false.
        _uiState.update { it.copy(searching = true, errorMessage = null) }
        viewModelScope.launch {
            try {
                val lookup = api.mdeLookupSupplierOrder(q)
                val body = lookup.body()
                val summary = body?.order
                // Finding the order is not enough; its detail must load too, and only
                // loadDetailInto switches the step.
                if (lookup.isSuccessful && body?.success == true && summary != null) {
                    // Called inline, not relaunched, so searching stays true until the detail
                    // result is applied.
                    loadDetailInto(summary.id)
                } else {
                    sounds.error()
                    _uiState.update {
                        it.copy(
                            searching = false,
                            errorMessage = body?.error ?: "Keine offene Bestellung gefunden (HTTP ${lookup.code()})",
                        )
                    }
                }
            } catch (e: Exception) {
                sounds.error()
                _uiState.update {
                    it.copy(
                        searching = false,
                        errorMessage = "Netzwerk: ${e.message ?: "unbekannt"}",
                    )
                }
            }
        }
    }

    /**
     * Opening an order from the list skips the identifier lookup and goes straight to the detail
     * load by id.
     */
    fun openOrder(id: String) {
        if (_uiState.value.step != SupplierOrderStep.IDENTIFY) return
        _uiState.update { it.copy(searching = true, errorMessage = null) }
        viewModelScope.launch { loadDetailInto(id) }
    }

    /**
     * Shared by performLookup and openOrder; on success it replaces lines, detail and step in one
     * update, and on any failure the step stays IDENTIFY with an error shown.
     */
    private suspend fun loadDetailInto(id: String) {
        try {
            val detail = api.mdeGetSupplierOrder(id)
            val body = detail.body()
            val order = body?.order
            if (detail.isSuccessful && body?.success == true && order != null) {
                // Each order item starts with captureQuantity 0, so nothing is bookable until it
                // is scanned or edited.
                val lines = order.items.map { dto ->
                    SupplierOrderLineEdit(
                        itemId = dto.id,
                        articleId = dto.articleId,
                        sku = dto.sku,
                        name = dto.name,
                        orderedQuantity = dto.orderedQuantity,
                        alreadyReceived = dto.receivedQuantity,
                        openQuantity = dto.openQuantity,
                        unitPrice = dto.unitPrice,
                        mapped = dto.mapped,
                        captureQuantity = 0,
                    )
                }.map { line ->
                    // Tracking flags come from the article, so lines changed with +/- need them too.
                    val art = line.sku?.takeIf { line.mapped }?.let { sku ->
                        runCatching { api.mdeLookupArticleByBarcode(sku).body()?.article }.getOrNull()
                    }
                    // A missed article lookup, whether unmapped, without sku, failed or throwing,
                    // keeps the line's default tracking flags, so a later scan can still fill them
                    // in.
                    if (art == null) line else line.copy(
                        requiresExpiry = art.safeRequiresExpiry,
                        requiresBatch = art.safeRequiresBatch,
                        requiresSerial = art.safeRequiresSerial,
                        serialNumberType = art.safeSerialNumberType,
                    )
                }
                // The success sound plays only once every per-line article lookup has finished, so
                // large orders delay it.
                sounds.scanSuccess()
                _uiState.update {
                    it.copy(
                        step = SupplierOrderStep.DETAIL,
                        detail = order,
                        lines = lines,
                        searching = false,
                        identifierInput = "",
                        errorMessage = null,
                    )
                }
            } else {
                sounds.error()
                _uiState.update {
                    it.copy(
                        searching = false,
                        errorMessage = body?.error ?: "Detail-Load fehlgeschlagen (HTTP ${detail.code()})",
                    )
                }
            }
        } catch (e: Exception) {
            sounds.error()
            _uiState.update {
                it.copy(searching = false, errorMessage = "Netzwerk: ${e.message ?: "unbekannt"}")
            }
        }
    }

    /**
     * Resolves the barcode to an article first, then finds the order line; a failed or
     * unsuccessful lookup yields null and matching falls back to the raw barcode.
     */
    private fun handleDetailScan(barcode: String) {
        viewModelScope.launch {
            val resolved: MdeArticleLookup? = runCatching {
                val res = api.mdeLookupArticleByBarcode(barcode)
                val body = res.body()
                if (res.isSuccessful && body?.success == true) body.article else null
            }.getOrNull()

            // The line search and the quantity change happen inside one update, so two quick scans
            // of the same article both count.
            _uiState.update { state ->
                val idx = state.lines.indexOfFirst { line -> matchesLine(line, barcode, resolved) }
                // Unmatched scans leave lines unchanged and name the article when the lookup found
                // one, otherwise the barcode.
                if (idx < 0) {
                    sounds.error()
                    val label = resolved?.name ?: barcode
                    state.copy(errorMessage = "Artikel nicht in dieser Bestellung: $label")
                } else {
                    val line = state.lines[idx]
                    // Lines not mapped to an article are matched but never increased, so their
                    // quantity can only change through the manual setters.
                    if (!line.mapped) {
                        sounds.error()
                        state.copy(errorMessage = "Artikel nicht zugeordnet — Buchung dieser Position gesperrt")
                    } else {
                        sounds.scanSuccess()
                        // Fresh flags from this lookup win over those stored on the line; when the
                        // lookup failed, the stored ones are kept.
                        val requiresExpiry = resolved?.safeRequiresExpiry ?: line.requiresExpiry
                        val requiresBatch = resolved?.safeRequiresBatch ?: line.requiresBatch
                        val requiresSerial = resolved?.safeRequiresSerial ?: line.requiresSerial
                        val serialNumberType = resolved?.safeSerialNumberType ?: line.serialNumberType

                        // For a packaging article the factor is truncated to Int and floored at 1:
                        // 12.0 adds 12 units, while 0.5 becomes 0 and then 1.
                        val packs = if (resolved?.isGebinde == true) {
                            (resolved.safePackagingFactor.toInt()).coerceAtLeast(1)
                        } else 1

                        val updated = line.copy(
                            captureQuantity = line.captureQuantity + packs,
                            requiresExpiry = requiresExpiry,
                            requiresBatch = requiresBatch,
                            requiresSerial = requiresSerial,
                            serialNumberType = serialNumberType,
                        )
                        // The list is copied before the index assignment, so the previous state's
                        // list is never mutated.
                        val newLines = state.lines.toMutableList()
                        newLines[idx] = updated
                        val name = line.name ?: barcode
                        // When tracking is needed, pendingTrackingItemId points at this line so
                        // the dialog opens; otherwise any dialog already pending stays as it was.
                        val needsTracking = requiresExpiry || requiresBatch || requiresSerial
                        state.copy(
                            lines = newLines,
                            errorMessage = null,
                            infoMessage = "Erfasst: $name (${updated.captureQuantity})${
                                if (packs > 1) " · 1 Karton × $packs Stück" else ""
                            }",
                            pendingTrackingItemId = if (needsTracking) line.itemId else state.pendingTrackingItemId,
                        )
                    }
                }
            }
        }
    }

    /**
     * Matches by article id first; if that fails, the line's SKU is compared case-insensitively
     * with the scanned code and each identifier the lookup returned. Example: line SKU "ab-1" and
     * lookup articleNumber "AB-1" match even when the scanned code was an EAN.
     */
    private fun matchesLine(
        line: SupplierOrderLineEdit,
        barcode: String,
        lookup: MdeArticleLookup?,
    ): Boolean {
        // 1) Direkt über articleId, wenn bekannt
        val lookupArticleId = lookup?.articleId
        val lineArticleId = line.articleId
        // A blank line articleId never matches, even when the lookup id is also blank.
        if (lookupArticleId != null && !lineArticleId.isNullOrBlank() && lineArticleId == lookupArticleId) {
            return true
        }
        // 2) Fallback: SKU vs. Barcode/EAN/Artikelnummer/BOM-Komponente
        val lineSku = line.sku ?: return false
        // listOfNotNull drops the identifiers the lookup did not return; with a null lookup only
        // the scanned code is compared.
        val candidates = listOfNotNull(
            barcode,
            lookup?.articleNumber,
            lookup?.ean,
            lookup?.barcode,
            lookup?.resolvedFromBom?.componentSku,
        )
        // Only the first matching line is used by the caller, so duplicate SKUs in one order
        // always hit the earliest line.
        return candidates.any { it.equals(lineSku, ignoreCase = true) }
    }

    /**
     * The result is floored at 0: with quantity 1 and delta -3 the line ends at 0, not -2. An
     * unknown itemId changes nothing.
     */
    fun updateLineQuantity(itemId: String, delta: Int) {
        _uiState.update { state ->
            val newLines = state.lines.map { line ->
                if (line.itemId == itemId) {
                    line.copy(captureQuantity = (line.captureQuantity + delta).coerceAtLeast(0))
                } else line
            }
            state.copy(lines = newLines)
        }
    }

    /**
     * Negative input is clamped to 0; there is no upper bound against the open quantity.
     */
    fun setLineQuantity(itemId: String, value: Int) {
        _uiState.update { state ->
            val newLines = state.lines.map { line ->
                if (line.itemId == itemId) line.copy(captureQuantity = value.coerceAtLeast(0))
                else line
            }
            state.copy(lines = newLines)
        }
    }

    /**
     * Only one line's tracking dialog can be pending at a time; opening another replaces it.
     */
    fun openTrackingDialog(itemId: String) {
        _uiState.update { it.copy(pendingTrackingItemId = itemId) }
    }

    fun closeTrackingDialog() {
        _uiState.update { it.copy(pendingTrackingItemId = null) }
    }

    /**
     * Overwrites every tracking field of the line; blank strings become null, while the serial
     * list is stored as given.
     */
    fun updateTracking(
        itemId: String,
        bestBefore: String?,
        batchNumber: String?,
        storageLocationCode: String?,
        serialNumbers: List<String>,
    ) {
        _uiState.update { state ->
            val newLines = state.lines.map { line ->
                if (line.itemId == itemId) {
                    line.copy(
                        bestBefore = bestBefore?.takeIf { it.isNotBlank() },
                        batchNumber = batchNumber?.takeIf { it.isNotBlank() },
                        storageLocationCode = storageLocationCode?.takeIf { it.isNotBlank() },
                        serialNumbers = serialNumbers,
                    )
                } else line
            }
            state.copy(lines = newLines)
        }
    }

    /**
     * Checks run on a snapshot taken before the coroutine, and the request is built from that
     * snapshot, so edits made while booking are not sent.
     */
    fun book() {
        val st = _uiState.value
        val detail = st.detail ?: return
        val orderId = detail.id ?: return
        // Together with the booking flag set below, this blocks a second submission while one is
        // in flight.
        if (st.booking) return

        // Lines whose tracking is incomplete block the whole booking, not just themselves.
        val toBook = st.bookableLines
        if (toBook.isEmpty()) {
            _uiState.update { it.copy(errorMessage = "Keine Positionen mit Menge > 0 zum Buchen") }
            return
        }
        // Tracking-Pflicht prüfen (wenn Artikel es fordert)
        val missingTracking = toBook.any { !it.trackingOk }
        if (missingTracking) {
            sounds.error()
            _uiState.update { it.copy(errorMessage = "Tracking-Daten fehlen — bitte alle markierten Positionen vervollständigen") }
            return
        }

        // The booking flag is set inside the coroutine, not before it, so book() can be entered
        // again before this first update runs.
        viewModelScope.launch {
            _uiState.update { it.copy(booking = true, errorMessage = null, infoMessage = "Buchung läuft …") }
            try {
                // Blank optional fields and an empty serial list are sent as null, not as empty
                // values.
                val request = SupplierOrderReceiveRequest(
                    warehouseId = warehouseRepository.getActiveWarehouseId(),
                    deliveryNoteNumber = st.deliveryNoteNumber.takeIf { it.isNotBlank() },
                    lines = toBook.map { line ->
                        SupplierOrderReceiveLine(
                            purchaseOrderItemId = line.itemId,
                            quantity = line.captureQuantity,
                            bestBefore = line.bestBefore?.takeIf { it.isNotBlank() },
                            batchNumber = line.batchNumber?.takeIf { it.isNotBlank() },
                            serialNumbers = line.serialNumbers.takeIf { it.isNotEmpty() },
                            storageLocationCode = line.storageLocationCode?.takeIf { it.isNotBlank() },
                        )
                    },
                )
                val res = api.mdeReceiveSupplierOrder(orderId, request)
                val body = res.body()
                if (res.isSuccessful && body?.success == true) {
                    sounds.bookingComplete()
                    // The count reported by the server takes precedence; if it is missing, the
                    // number of lines sent is shown.
                    val linesBooked = body.linesBooked ?: toBook.size
                    // The total is the sum of the captured quantities sent, not a figure reported
                    // by the server.
                    val totalQty = toBook.sumOf { it.captureQuantity }
                    _uiState.update {
                        it.copy(
                            booking = false,
                            step = SupplierOrderStep.COMPLETED,
                            infoMessage = null,
                            lastResultMessage = "$linesBooked Position(en) · $totalQty Stück gebucht — Rückmeldung an JTL läuft",
                            lastResultSuccess = true,
                        )
                    }
                } else {
                    sounds.error()
                    _uiState.update {
                        it.copy(
                            booking = false,
                            infoMessage = null,
                            errorMessage = body?.error ?: "Buchung fehlgeschlagen (HTTP ${res.code()})",
                        )
                    }
                }
            } catch (e: Exception) {
                sounds.error()
                _uiState.update {
                    it.copy(
                        booking = false,
                        infoMessage = null,
                        errorMessage = "Netzwerk: ${e.message ?: "unbekannt"}",
                    )
                }
            }
        }
    }

    /**
     * Discards the whole state, including a pending delivery note and captured quantities, and
     * fetches the list again.
     */
    fun startNext() {
        _uiState.value = SupplierOrderUiState()
        loadOpenOrders()
    }

    /**
     * From DETAIL or COMPLETED it resets to a fresh IDENTIFY state; in IDENTIFY the state is left
     * as it is.
     */
    fun goBackOneStep() {
        _uiState.update { st ->
            when (st.step) {
                SupplierOrderStep.IDENTIFY -> st
                SupplierOrderStep.DETAIL -> SupplierOrderUiState()
                SupplierOrderStep.COMPLETED -> SupplierOrderUiState()
            }
        }
        // After the update the step is always IDENTIFY, so this reload runs on every call,
        // including when the screen was already in IDENTIFY.
        if (_uiState.value.step == SupplierOrderStep.IDENTIFY) loadOpenOrders()
    }
}
