package com.velnotix.wms.ui.packing

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velnotix.wms.data.SoundFeedback
import com.velnotix.wms.data.WarehouseRepository
import de.velnotix.shared.wawi.MdePackAddPackageRequest
import de.velnotix.shared.wawi.MdePackDraftPackageDto
import de.velnotix.shared.wawi.MdePackPackageItemDto
import de.velnotix.shared.wawi.WaWiApiService
import java.util.LinkedHashMap
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class PackViewModel(application: Application) : ViewModel() {
    private val warehouseRepository = WarehouseRepository.getInstance(application)
    private val sounds = SoundFeedback(application)
    private val api: WaWiApiService = ApiClient.service()

    private val _uiState = MutableStateFlow(PackUiState())
    val uiState: StateFlow<PackUiState> = _uiState.asStateFlow()

    /**
     * A user message from the server always wins. Codes not listed fall back to the raw status
     * text.
     */
    private fun jobMessage(job: PrintJobDto): String = job.userMessage
        ?: when (job.code) {
            PrintJobCodes.QUEUED -> "Druck wird vorbereitet"
            PrintJobCodes.PRINTING -> "Wird gedruckt"
            PrintJobCodes.PRINTED -> "Gedruckt"
            PrintJobCodes.ALREADY_PRINTED -> "Bereits gedruckt (zur Sicherheit abgesperrt)"
            PrintJobCodes.NO_DEFAULT_PRINTER -> "Kein Standarddrucker hinterlegt"
            PrintJobCodes.DEFAULT_PRINTER_NOT_FOUND -> "Hinterlegter Drucker nicht gefunden"
            PrintJobCodes.PAYLOAD_MISSING -> "Druckdaten fehlen"
            PrintJobCodes.PRINTER_ERROR -> "Drucker meldet Fehler"
            PrintJobCodes.PRINTER_UNAVAILABLE -> "Drucker nicht erreichbar"
            PrintJobCodes.FAILED -> "Druck fehlgeschlagen"
            else -> job.status
        }

    private fun jobTechnicalMessage(job: PrintJobDto?): String? {
        val mark = "bitte IT melden · Job #"
        val log = job?.logMessage ?: return null
        // Only the part of the log from the marker onward is shown, and logs without the marker
        // give null. For example, "Timeout nach 30s, bitte IT melden · Job #42" yields "Technische
        // Details (für die IT): bitte IT melden · Job #42".
        val from = log.indexOf(mark).takeIf { it >= 0 } ?: return null
        return "Technische Details (für die IT): " + log.substring(from).trim()
    }

    // ───────────── Auftragsliste ─────────────

    fun loadPackableOrders() {
        // The filter is read once before launching, so this load and the triage check below both
        // use the filter active when the call was made.
        val filter = _uiState.value.filter
        viewModelScope.launch {
            _uiState.update { it.copy(loading = true, error = null) }
            try {
                val warehouseId = warehouseRepository.getActiveWarehouseId()
                val resp = api.getMdePackOrders(warehouseId, status = filter.code)
                val body = resp.body()
                if (resp.isSuccessful && body != null) {
                    // Entwürfe zu diesen Aufträgen laden — nur Signale nötig: Status (anfangen/
                    // fortsetzen), gemerktes Max-Gewicht und Stückzahlen (offen + gepackt, für den
                    // „packed X of Y"-Zähler in der Liste). Bei einem Fehler bleiben die Zeilen leer
                    // statt die Liste zu blockieren.
                    val statuses = mutableMapOf<String, String>()
                    val maxWeights = mutableMapOf<String, String?>()
                    val quantities = mutableMapOf<String, Pair<Int, Int>>()
                    // Drafts are loaded separately so a failure here leaves the maps empty and
                    // still shows the order list.
                    try {
                        api.getMdePackDrafts(warehouseId).body()?.drafts?.forEach { draft ->
                            statuses[draft.orderId] = draft.status ?: "STAGED"
                            maxWeights[draft.orderId] = draft.maxWeightKg
                            var packed = 0
                            draft.packages.forEach { pkg -> pkg.items.forEach { packed += it.quantity } }
                            // Counts lines still short of their quantity, or all lines when none
                            // are short. For example, quantities 2/1/1 with staged 2/0/null give
                            // 2, and fully staged lines give 3.
                            val open = draft.items
                                .count { (it.stagedQty ?: 0) < it.quantity }
                                .takeIf { it > 0 } ?: draft.items.size
                            // The pair is (packed pieces across all packages, open line count).
                            // The first counts quantities and the second counts lines.
                            quantities[draft.orderId] = packed to open
                        }
                    } catch (_: Exception) {
                        // Liste ohne Entwurf-Leiste ist okay.
                    }
                    _uiState.update {
                        it.copy(
                            loading = false,
                            orders = body.orders,
                            shippingMethods = body.shippingMethods,
                            channels = body.channels,
                            draftStatusByOrder = statuses,
                            draftMaxWeightByOrder = maxWeights,
                            orderQuantitySummary = quantities,
                        )
                    }
                    // Drucker-/Ziel-Triage für die sichtbaren (offenen) Aufträge nachladen — ein
                    // kleiner Extra-Call je Zeile, damit der Packer vor der Auswahl sieht, welcher
                    // Drucker zuständig ist. Best effort: fehlt eine Antwort, bleibt die Zeile ohne
                    // Triage (kein Fehler).
                    if (filter == PackStatusFilter.ALL || filter == PackStatusFilter.OPEN) {
                        val orderIds = body.orders.map { it.orderId }
                        orderIds.forEach { orderId ->
                            if (orderId !in _uiState.value.orderTriageByOrder) {
                                // Each order gets its own coroutine, so a slow or failing triage
                                // call never delays the list or the other rows.
                                viewModelScope.launch {
                                    try {
                                        val triageResp = api.getAutoPrintOrderTriage(orderId)
                                        val triage = triageResp.body()
                                        if (triageResp.isSuccessful && triage != null) {
                                            _uiState.update {
                                                // The map is extended from the state passed to
                                                // update, so concurrent triage results add to each
                                                // other instead of overwriting.
                                                it.copy(orderTriageByOrder = it.orderTriageByOrder + (orderId to triage))
                                            }
                                        }
                                    } catch (_: Exception) {
                                        // Triage optional — Zeile bleibt ohne LAG-Badge.
                                    }
                                }
                            }
                        }
                    }
                } else {
                    _uiState.update {
                        it.copy(
                            loading = false,
                            error = body?.error ?: "Konnte Auftragsliste nicht laden (HTTP ${resp.code()})",
                        )
                    }
                }
            } catch (e: Exception) {
                _uiState.update { it.copy(loading = false, error = e.message ?: "Netzwerkfehler") }
            }
        }
    }

    /** Summiert die gepackten Mengen je Artikel (Artikel-ID klein geschrieben) über alle Pakete. */
    private fun packedQuantities(drafts: List<MdePackDraftPackageDto>): Map<String, Int> {
        // Insertion order keeps articles in the order they first appear in the packages.
        val out = LinkedHashMap<String, Int>()
        for (draft in drafts) {
            for (item in draft.items) {
                // Keys are lowercased with the root locale so the same article matches regardless
                // of case and device language.
                val key = item.articleId.lowercase(Locale.ROOT)
                out[key] = (out[key] ?: 0) + item.quantity
            }
        }
        return out
    }

    /**
     * Verlässt den aktiven Auftrag: die schon gepackten Mengen werden vorher als Zwischenstand
     * gesichert, danach geht es zurück zur Auftragsliste. Schlägt das Sichern fehl, bleibt der
     * Auftrag offen und ein Fehler wird angezeigt.
     */
    fun leaveOrderKeepingProgress() {
        // The state is captured before launching, so edits made after this call are not part of
        // the saved progress.
        val s = _uiState.value
        val orderId = s.orderId
        // With no open order there is nothing to save.
        if (orderId == null) {
            backToList()
            return
        }
        // Only lines with a quantity above zero and an article ID are sent. Lines without an
        // article ID are dropped.
        val openItems: List<MdePackPackageItemDto> = s.items
            .filter { it.currentQty > 0 }
            .flatMap { state -> state.dto.articleId?.let { state.toPackageItems(it) } ?: emptyList() }
        viewModelScope.launch {
            try {
                api.addMdePackPackage(
                    orderId,
                    MdePackAddPackageRequest(
                        weightKg = s.currentWeightInput.toDoubleOrNull(),
                        items = openItems,
                        draft = true,
                        packagingId = s.packagingId,
                        packagingKind = s.packagingKind,
                    ),
                )
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(error = "Zwischenstand nicht gesichert (${e.message ?: "Netzwerkfehler"}) — bitte erneut versuchen")
                }
                // Returning here keeps the order open so the packer can retry.
                return@launch
            }
            backToList()
        }
    }

    /** Zurück zur Auftragsliste; nur Liste, Filter, Transportarten und Kanäle bleiben erhalten. */
    fun backToList() {
        // Building a fresh state resets step, order, items, errors, draft maps and triage.
        // Everything not listed here is cleared.
        _uiState.update {
            PackUiState(
                orders = it.orders,
                shippingMethods = it.shippingMethods,
                channels = it.channels,
                filter = it.filter,
            )
        }
        loadPackableOrders()
    }

    /**
     * Leitet einen Scan je nach Schritt weiter: Auftragsliste → Auftragssuche,
     * Packmaske → Artikelscan.
     */
    fun onScan(code: String) {
        // Scans in any other step are ignored.
        when (_uiState.value.step) {
            PackStep.SELECT -> onOrderScan(code)
            PackStep.PACKING -> onItemScan(code)
            else -> Unit
        }
    }

    /** Scan in der Auftragsliste: nach Auftragsnummer oder Artikelnummer suchen und öffnen. */
    private fun onOrderScan(code: String) {
        val needle = code.trim()
        // Blank scans are ignored, with no sound and no request.
        if (needle.isEmpty()) return
        viewModelScope.launch {
            _uiState.update { it.copy(loading = true, error = null, searchQuery = needle) }
            try {
                val warehouseId = warehouseRepository.getActiveWarehouseId()
                // Suche ohne den Status-Filter der Liste.
                val resp = api.getMdePackOrders(
                    warehouseId = warehouseId, search = needle,
                )
                val body = resp.body()
                val orders = body?.orders ?: emptyList()
                // The list is replaced by the search results even when there are none.
                _uiState.update { it.copy(loading = false, orders = orders) }
                when {
                    // Exactly one hit opens the order directly.
                    orders.size == 1 -> {
                        sounds.scanSuccess()
                        openOrder(orders.first().orderId)
                    }
                    orders.isEmpty() -> {
                        sounds.error()
                        _uiState.update {
                            it.copy(error = "Kein packbarer Auftrag mit Nummer oder Artikel \"$needle\"")
                        }
                    }
                    else -> {
                        sounds.scanSuccess()
                        // Treffer über einen Artikel: Hinweis, den Auftrag anzutippen.
                        val hitByItem = orders.any { it.matchedItem != null }
                        val hint = if (hitByItem) "Auftrag antippen" else "Treffer"
                        _uiState.update {
                            it.copy(
                                lastMessage = "${orders.size} Treffer zu \"$needle\" — $hint",
                            )
                        }
                    }
                }
            } catch (e: Exception) {
                sounds.error()
                _uiState.update { it.copy(loading = false, error = e.message ?: "Netzwerkfehler") }
            }
        }
    }

}
