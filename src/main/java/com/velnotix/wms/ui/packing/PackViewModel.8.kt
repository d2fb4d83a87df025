package com.velnotix.wms.ui.packing

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velnotix.wms.data.SoundFeedback
import com.velnotix.wms.data.WarehouseRepository
import de.velnotix.shared.wawi.MdeLocationEmptyRequest
import de.velnotix.shared.wawi.WaWiApiService
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class PackViewModel(
    private val api: WaWiApiService,
    private val sounds: SoundFeedback,
    private val warehouseRepository: WarehouseRepository,
) : ViewModel() {
    private val _uiState = MutableStateFlow(PackUiState())

    /**
     * Für die Position im Fokus: jeder Lagerplatz mit diesem Artikel zählt
     * (Artikel wird in [freeLocationArticles] aufgenommen).
     */
    fun allowAnyLocationForCurrent() {
        _uiState.update { s ->
            val item = s.items.getOrNull(focusIndex(s)) ?: return@update s
            val articleId = item.dto.articleId ?: return@update s
            s.copy(
                packError = null,
                freeLocationArticles = s.freeLocationArticles + articleId,
                packHint = "${item.dto.name ?: item.dto.sku ?: "Position"}: Platz freigegeben — jeder Lagerplatz mit diesem Artikel zählt.",
            )
        }
    }

    /**
     * Nachfrage "Platz leer?" für die Position im Fokus vorbereiten: Platz aus
     * dem aktiven bzw. nächsten geplanten Lagerplatz, Menge aus der Pick-Planung
     * dieses Platzes (ohne Platz: gesamte Planung, sonst verfügbarer Bestand).
     */
    fun askLocationEmpty() {
        _uiState.update { s ->
            val index = focusIndex(s)
            val item = s.items.getOrNull(index) ?: return@update s
            // An active location takes priority over the next planned step. Blank codes count as
            // absent.
            val code = (s.activeLocationCode?.trim()?.takeIf { it.isNotEmpty() }
                ?: nextStep(item)?.locationCode?.trim()?.takeIf { it.isNotEmpty() })
            // Plan entries are matched after trimming and ignoring case. For example, "A1" with 3
            // and "a1 " with 2 give 5 for code "A1".
            val qty = if (code != null) {
                item.dto.pickPlan.filter { it.locationCode?.trim().equals(code, ignoreCase = true) }
                    .sumOf { it.quantity }
            } else {
                // A plan that sums to zero falls back to the available stock, or 0 when that is
                // null.
                item.dto.pickPlan.sumOf { it.quantity }.takeIf { it > 0 } ?: (item.dto.availableStock ?: 0)
            }
            s.copy(packError = null, emptyPromptIndex = index, emptyPromptCode = code, emptyPromptQty = qty)
        }
    }

    fun cancelLocationEmpty() {
        _uiState.update { it.copy(emptyPromptIndex = null, emptyPromptCode = null, emptyPromptQty = 0) }
    }

    fun confirmLocationEmpty() {
        // Everything the request needs is read from this snapshot, because the prompt fields are
        // cleared on the next line, before the call starts.
        val s = _uiState.value
        val idx = s.emptyPromptIndex ?: return
        val item = s.items.getOrNull(idx) ?: return
        val orderId = s.orderId ?: return
        val articleId = item.dto.articleId ?: return
        val code = s.emptyPromptCode
        _uiState.update { it.copy(emptyPromptIndex = null, packSendingErp = true, emptyPromptCode = null, emptyPromptQty = 0) }
        viewModelScope.launch {
            // A thrown network or parsing error becomes a null result, so it takes the error
            // branch like a failed response.
            val result = runCatching {
                api.packLocationEmpty(
                    orderId,
                    MdeLocationEmptyRequest(
                        articleId = articleId,
                        locationCode = code ?: "",
                        quantity = item.remaining,
                        warehouseId = warehouseRepository.getActiveWarehouseId(),
                        requestId = UUID.randomUUID().toString(),
                    ),
                )
            }.getOrNull()
            val body = result?.body()
            if (result?.isSuccessful == true && body?.success == true) {
                sounds.scanSuccess()
                _uiState.update { state ->
                    val items = state.items.toMutableList()
                    // The item list may have changed while the request ran. A stale index leaves
                    // the items untouched and only clears the sending flag.
                    val cur = items.getOrNull(idx)
                    if (cur != null) {
                        // The first plan entry with a positive quantity is the next place to pick
                        // from. With none left, the place counts as empty.
                        val next = body.pickPlan.firstOrNull { it.quantity > 0 }
                        val placeEmpty = next == null
                        items[idx] = cur.copy(
                            dto = cur.dto.copy(
                                pickPlan = body.pickPlan,
                                shortfallQuantity = body.shortfallQuantity ?: cur.dto.shortfallQuantity,
                            ),
                            // ohne weiteren Platz mit Menge gilt die Position als nicht verfügbar
                            unavailable = placeEmpty || cur.unavailable,
                        )
                        // A null or blank prompt code is shown as "Fehlbestand" in the hint.
                        val booked = code?.ifBlank { null } ?: "Fehlbestand"
                        val onLine = body.writtenOff
                        val tail = when {
                            next != null -> "weiter auf ${next.locationCode ?: "einem anderen Platz"}."
                            !state.allowPartialShipment -> "Position als Fehlmenge abgehakt. ACHTUNG: Für diesen Auftrag ist keine Teillieferung freigegeben — er kann so nicht versendet werden. Freigabe im ERP am Auftrag setzen."
                            else -> "Position als Fehlmenge abgehakt, Auftrag kann als Teillieferung raus."
                        }
                        state.copy(
                            packHint = "$booked ausgebucht ($onLine Stk.) — $tail",
                            items = items,
                            focusIndex = null,
                            activeLocationCode = null,
                            rescanKey = null,
                            locationHits = null,
                            scanStage = 1,
                            packSendingErp = false,
                        )
                    } else {
                        state.copy(packSendingErp = false)
                    }
                }
            } else {
                // The error body is searched for the first "error" string value. If none is found,
                // the generic message below is shown.
                val err = body?.error ?: result?.errorBody()?.string()?.let {
                    Regex("\"error\"\\s*:\\s*\"([^\"]+)").find(it)?.groupValues?.get(1)
                }
                sounds.error()
                _uiState.update { it.copy(packError = err ?: "Nicht ausgebucht — bitte erneut versuchen.", packSendingErp = false) }
            }
        }
    }

    /**
     * Dialog zur Bestandskorrektur für die Position [index] vorbereiten, wenn
     * [missing] Stück fehlen. Gegenstück: cancelStockCorrection.
     */
    private fun askStockCorrection(index: Int, missing: Int) {
        // No dialog opens when nothing is missing.
        if (missing <= 0) return
        _uiState.update { s ->
            val item = s.items.getOrNull(index) ?: return@update s
            // Here the next planned place wins over the active location, the reverse of
            // askLocationEmpty.
            val step = nextStep(item)
            val code = step?.locationCode?.trim()?.takeIf { it.isNotEmpty() }
                ?: s.activeLocationCode?.trim()?.takeIf { it.isNotEmpty() }
            // Vorbelegung: geplante Menge am nächsten Platz, sonst verfügbarer Bestand
            val prefill = (step?.quantity ?: item.dto.availableStock ?: 0).coerceAtLeast(0)
            s.copy(
                stockPromptIndex = index,
                stockPromptMissing = missing,
                stockPromptCode = code,
                stockPromptQty = prefill,
            )
        }
    }

    fun cancelStockCorrection() {
        _uiState.update { it.copy(stockPromptIndex = null, stockPromptMissing = 0, stockPromptCode = null, stockPromptQty = 0) }
    }

}
