package com.velnotix.wms.ui.packing

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velnotix.wms.data.SoundFeedback
import com.velnotix.wms.data.WarehouseRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import de.velnotix.shared.wawi.MdeExpiryLotDto
import de.velnotix.shared.wawi.MdePackScanRequest
import de.velnotix.shared.wawi.WaWiApiService
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class PackViewModel @Inject constructor(
    internal val api: WaWiApiService,
    private val sounds: SoundFeedback,
    private val warehouseRepository: WarehouseRepository,
) : ViewModel() {

    private val _uiState = MutableStateFlow(PackUiState())

    /**
     * Books only a positive delta for an item with an article id. Otherwise nothing happens and no
     * loading state is set. Order, location and item values come from the snapshot taken before
     * launch.
     */
    private fun bookAndCount(index: Int, delta: Int, lot: MdeExpiryLotDto?, note: String) {
        val s = _uiState.value
        val item = s.items.getOrNull(index) ?: return; val orderId = s.orderId ?: return
        val articleId = item.dto.articleId
        if (delta > 0 && articleId != null) {
            _uiState.update { it.copy(loading = true, error = null) }
            viewModelScope.launch {
                val resp = runCatching {
                    // Location precedence: the active location, then the lot's location, then the
                    // item's first storage location.
                    val loc = s.activeLocationCode ?: lot?.locationCode
                        ?: item.dto.storageLocations.firstOrNull()
                    // A fresh UUID is sent as scanRef on every call.
                    api.packScanBooking(orderId, MdePackScanRequest(
                        articleId = articleId, quantity = delta,
                        expiryDate = lot?.expiryDate, batchNumber = lot?.batchNumber,
                        locationCode = loc,
                        scanRef = java.util.UUID.randomUUID().toString(),
                        warehouseId = warehouseRepository.getActiveWarehouseId(),
                        remainingNeed = item.remaining,
                    ))
                }.getOrNull()
                val body = resp?.body()
                if (resp?.isSuccessful == true && body?.success == true) {
                    // When the server reports a booking, its quantity counts; otherwise the
                    // requested delta is assumed. Example: delta 5, booked quantity 3 gives abbuch
                    // 3 and a short booking.
                    val abbuch = if (body.booked) body.quantity else delta
                    // Pick-Plan und Chargen so übernehmen, wie der Server sie geliefert hat —
                    // `null` lässt den alten Wert stehen.
                    _uiState.update { st ->
                        val items = st.items.toMutableList()
                        // The list may have changed while the request ran, so the index is looked
                        // up again. If the item is gone, only loading is cleared.
                        val ci = items.getOrNull(index) ?: return@update st.copy(loading = false)
                        val lots = body.expiryLots ?: ci.dto.expiryLots
                        val plan = body.pickPlan ?: ci.dto.pickPlan
                        val alloc = if (lot != null && abbuch > 0)
                            ci.lotAllocations + LotAllocation(lot, abbuch) else ci.lotAllocations
                        items[index] = ci.copy(dto = ci.dto.copy(pickPlan = plan, expiryLots = lots),
                            lotAllocations = alloc)
                        st.copy(loading = false, items = items)
                    }
                    val cur = _uiState.value.items.getOrNull(index)
                    // This uses the remaining quantity after the state update. Example: remaining
                    // 5, abbuch 3 gives still 2. The message never shows a negative value.
                    val still = (cur?.remaining ?: 0) - abbuch
                    val short = abbuch < delta
                    // Teilbuchung bleibt in der Meldung benannt.
                    val msg = when {
                        short && lot != null -> "$abbuch von dieser Charge gebucht — noch ${still.coerceAtLeast(0)} offen, bitte erneut scannen"
                        short -> "Nur $abbuch verfügbar — noch ${still.coerceAtLeast(0)} offen"
                        lot != null && abbuch > 1 -> "$abbuch gebucht"
                        else -> note
                    }
                    // Gebuchte Menge sofort lokal mitzählen.
                    applyCountLocal(index, _uiState.value.items[index].currentQty + abbuch, msg)
                    // Liegt laut Pick-Plan noch irgendwo Menge?
                    val leftover = _uiState.value.items.getOrNull(index)?.dto?.pickPlan ?: emptyList()
                    val stillThere = leftover.any { it.quantity > 0 }
                    // Menge fehlt und kein Plan-Platz hat mehr Bestand → Bestandskorrektur anstoßen.
                    if (short && !stillThere) askStockCorrection(index, delta - abbuch)
                    // LEER-Check erst nach der Fehlmengenmeldung.
                    releaseLocationIfEmpty(index)
                    return@launch
                }
                // Fehlpfad: Code und Meldung aus der Antwort oder aus dem Fehlerkörper lesen.
                val raw = resp?.errorBody()?.string()
                // The code comes from the parsed body, otherwise from the first "code" string
                // found in the raw error text.
                val errCode = body?.code ?: if (raw != null) Regex(""""code"\s*:\s*"([^"]+)""").find(raw)?.groupValues?.get(1) else null
                // A missing stock code leads to a stock correction for the full delta, with no
                // error text set.
                if (errCode == "no_stock_at_location") {
                    // Kein Bestand an diesem Platz → Bestandskorrektur anstoßen
                    _uiState.update { it.copy(loading = false) }; sounds.error()
                    askStockCorrection(index, delta); return@launch
                }
                val err = body?.error ?: if (raw != null) Regex(""""error"\s*:\s*"([^"]+)""").find(raw)?.groupValues?.get(1) else null
                sounds.error()
                // If neither the body nor the error text holds an error message, a generic retry
                // prompt is shown.
                _uiState.update { it.copy(loading = false, error = err ?: "Nicht gebucht — bitte erneut scannen.") }
            }
        }
    }

    /** LEER-Check: Ist am aktiven Platz für die offene Position kein Bestand mehr, wird
     * auf den nächsten Plan-Platz mit Menge verwiesen und ein neuer Platz-Scan verlangt. */
    private fun releaseLocationIfEmpty(index: Int) {
        val cur = _uiState.value
        if (!cur.locationCheckActive) return
        val active = cur.activeLocationCode ?: return
        val item = cur.items.getOrNull(index) ?: return
        if (item.done) return
        // An unknown stock amount leaves the location active.
        val here = stockHere(cur, item) ?: return
        if (here > 0) return
        // Location codes are compared trimmed and case-insensitively.
        val nextLoc = item.dto.pickPlan.firstOrNull { s ->
            s.quantity > 0 && !s.locationCode?.trim().equals(active, ignoreCase = true)
        }?.locationCode
        sounds.scanSuccess()
        // Clearing the active location forces a new location scan before the next booking.
        _uiState.update {
            it.copy(message = "Platz $active ist leer — noch ${item.remaining} " +
                (nextLoc?.let { l -> "auf $l" } ?: "an einem anderen Platz") + ". Bitte den Platz scannen.",
                activeLocationCode = null,
                checkInIndex = null,
                qtyMax = 1,
                qtyLabel = null,
                selectedLot = null,
            )
        }
    }

    // Check-in-Position, sonst die aktuelle, sonst die erste offene Position (-1: keine).
    private fun focusIndex(s: PackUiState): Int =
        s.checkInIndex
            ?: s.currentIndex.takeIf { it >= 0 }
            ?: s.items.indexOfFirst { !it.done }

    /** Stellt die fokussierte Position ans Ende der Liste und fokussiert danach die erste
     * offene Position. */
    fun skipCurrentPosition() {
        _uiState.update { cur ->
            val index = focusIndex(cur)
            // A focus index of -1 leaves the state unchanged.
            val it = cur.items.getOrNull(index) ?: return@update cur
            // Example: skipping A in [A, B, C] gives [B, C, A].
            val list = cur.items.toMutableList().also { l -> l.removeAt(index); l.add(it) }
            val name = it.dto.name ?: it.dto.sku ?: "Position"
            // If the skipped position is the only open one, it is focused again at its new place.
            focusOn(cur.copy(
                items = list,
                error = null,
                message = "$name übersprungen — kommt später erneut.",
                checkInIndex = null,
                qtyMax = 1,
                qtyLabel = null,
                selectedLot = null,
            ), list.indexOfFirst { p -> !p.done })
        }
    }

}
