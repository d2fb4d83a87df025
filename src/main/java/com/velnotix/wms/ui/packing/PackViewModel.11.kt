package com.velnotix.wms.ui.packing

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velnotix.wms.data.SoundFeedback
import com.velnotix.wms.data.WarehouseRepository
import de.velnotix.shared.wawi.MdePackScanRequest
import de.velnotix.shared.wawi.WaWiApiService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.util.UUID

class PackViewModel(
    private val api: WaWiApiService,
    private val sounds: SoundFeedback,
    private val warehouseRepository: WarehouseRepository,
) : ViewModel() {

    private val _uiState = MutableStateFlow(PackUiState())

    // ----- Checkliste: manuelle Mengenänderung -----

    /** Manuell +1 (nur in Abhängigkeit von allowManualQuantity). */
    fun manualAdd(index: Int) {
        val s = _uiState.value
        if (!s.allowManualQuantity) return
        val item = s.items.getOrNull(index) ?: return
        // A completed position accepts no further manual increase.
        if (item.done) return
        applyCount(index, item.currentQty + 1)
    }

    /**
     * Manuell −1. Nicht erlaubt, während eine Buchung läuft.
     * Mit Auftrags- und Artikelbezug wird der zuletzt gebuchte Bestand auf dem
     * Server zurückgenommen; erst bei Erfolg sinkt die gezählte Menge.
     */
    fun manualRemove(index: Int) {
        val s = _uiState.value
        val item = s.items.getOrNull(index) ?: return
        if (item.currentQty <= 0 || s.booking) return

        val orderId = s.orderId
        val articleId = item.dto.articleId
        // The lot of the last allocation with a positive quantity is sent with the revert. Without
        // one, the lot fields stay null and the location falls back to the first storage location.
        val lastAlloc = item.lotAllocations.lastOrNull { it.quantity > 0 }

        // Fallback ohne Backend-Bezug: nur lokal zurücksetzen.
        if (orderId == null || articleId == null) {
            applyCountLocal(index, item.currentQty - 1)
            return
        }

        // Setting booking before the launch makes any further removal return early until this
        // request has finished.
        _uiState.update { it.copy(booking = true, error = null) }
        viewModelScope.launch {
            // A thrown exception becomes null here and ends in the error branch, which shows the
            // default message.
            val resp = runCatching {
                val lot = lastAlloc?.lot
                val request = MdePackScanRequest(
                    articleId = articleId,
                    quantity = 1,
                    expiryDate = lot?.expiryDate,
                    batchNumber = lot?.batchNumber,
                    locationCode = lot?.locationCode ?: item.dto.storageLocations.firstOrNull(),
                    packScanId = UUID.randomUUID().toString(),
                    warehouseId = warehouseRepository.getActiveWarehouseId(),
                )
                api.packScanRevert(orderId, request)
            }.getOrNull()
            val body = resp?.body()
            if (resp?.isSuccessful == true && body?.success == true) {
                _uiState.update { st ->
                    val items = st.items.toMutableList()
                    val cur = items.getOrNull(index)
                    if (cur != null) {
                        val allocs = cur.lotAllocations.toMutableList()
                        // This mirrors the server revert on the last positive allocation. A
                        // quantity of 3 becomes 2, and a quantity of 1 is removed.
                        val lastIdx = allocs.indexOfLast { it.quantity > 0 }
                        if (lastIdx >= 0) {
                            val a = allocs[lastIdx]
                            if (a.quantity <= 1) allocs.removeAt(lastIdx)
                            else allocs[lastIdx] = a.copy(quantity = a.quantity - 1)
                        }
                        items[index] = cur.copy(lotAllocations = allocs)
                        st.copy(booking = false, items = items)
                    } else st.copy(booking = false)
                }
                // Lokale Checkliste auf den neuen Bestands-Stand nachziehen.
                applyCountLocal(index, (_uiState.value.items[index].currentQty - 1).coerceAtLeast(0))
            } else {
                sounds.error()
                _uiState.update {
                    it.copy(
                        booking = false,
                        error = body?.error ?: "Nicht zurückgebucht — bitte erneut versuchen.",
                    )
                }
            }
        }
    }

    /** Zählt die restliche offene Menge der Position hinzu. */
    fun addRemaining(index: Int) {
        val s = _uiState.value
        if (!s.allowManualQuantity) return
        val item = s.items.getOrNull(index) ?: return
        if (item.remaining <= 0) return
        applyCount(index, item.currentQty + item.remaining)
    }

    /**
     * Setzt die durch manuellen Check gezählte Menge.
     *
     * Im Modus „ask" wird vor dem Buchen nach dem Los gefragt, sofern hier
     * wählbare Lose liegen und die Menge über den bereits zugeordneten Bestand
     * hinausgeht. Sonst wird eine Erhöhung gebucht, eine Verringerung nur lokal
     * übernommen.
     */
    private fun applyCount(index: Int, newQty: Int, note: String? = null) {
        val s = _uiState.value
        val item = s.items[index]
        val allocated = item.lotAllocations.sumOf { it.quantity }
        // Los-Rückfrage nur bei mehr als nur dem zuvor reservierten Bestand.
        val biggerThanAllocated = newQty > item.currentQty && newQty > allocated
        val lots = lotsHere(s, item)
        if (biggerThanAllocated && lots.isNotEmpty() && s.expirySelectionMode == "ask") {
            _uiState.update {
                it.copy(
                    expiryPromptIndex = index,
                    expiryPromptLots = lots,
                    expiryPromptQty = newQty,
                    expiryPromptNote = note,
                )
            }
            // The prompt keeps the target quantity and note; nothing is booked or counted in this
            // call.
            return
        }
        val delta = newQty - item.currentQty
        // Only the increase is booked, so going from 2 to 5 books 3. A decrease is only applied
        // locally.
        if (delta > 0) bookAndCount(index, delta, null, note) else applyCountLocal(index, newQty, note)
    }

    /**
     * Setzt die gezählte Menge nur lokal, ohne Buchung.
     */
    private fun applyCountLocal(index: Int, newQty: Int, note: String? = null) {
        val s = _uiState.value
        val item = s.items.getOrNull(index) ?: return
        // The count is bounded by what is still unpacked: required 10, packed 4 and newQty 8 give
        // 6.
        val capped = newQty.coerceIn(0, item.required - item.packedQty)
        val newItems = s.items.toMutableList().also { it[index] = item.copy(currentQty = capped) }
        // This is checked on the new list, so the count just set decides whether the "all done"
        // feedback appears.
        val allDone = newItems.all { it.done }
        // Fertig gezählte Position meldet sich mit dem Abschluss-Ton, sonst normaler Scan-Ton.
        if (capped + item.packedQty >= item.required) sounds.bookingComplete() else sounds.scanSuccess()

        val feedback = listOfNotNull(
            note,
            if (allDone) "Alle Artikel bearbeitet" else null,
        ).takeIf { it.isNotEmpty() }?.joinToString(" · ")

        _uiState.update { state ->
            val cur = newItems[index]
            // Noch offene Menge dieser Position nach der neuen Zählung.
            val checkInRemaining = (cur.required - cur.packedQty - cur.currentQty).coerceAtLeast(0)
            val hit = state.checkInIndex == index && checkInRemaining > 0
            // Ein ganzes Gebinde passt nur, wenn mindestens so viel offen ist, wie es fasst.
            val wholeUnit = hit && state.checkInFactor > 1 && checkInRemaining >= state.checkInFactor
            val checkInSuggestion = when {
                !hit -> null
                state.checkInFactor > 1 && !wholeUnit ->
                    "${state.checkInUnitLabel ?: "Gebinde"} fasst ${state.checkInFactor} Stk., " +
                        "offen sind nur $checkInRemaining — bitte einzeln scannen"
                else -> state.checkInNote
            }
            val quantity = when {
                !hit -> state.quantityInput
                // Without quantity entry, or with prefill "one", the proposal is always 1.
                state.quantityEntry && state.quantityPrefill != "one" ->
                    if (wholeUnit) (checkInRemaining / state.checkInFactor).coerceAtLeast(1)
                    else checkInRemaining.coerceAtLeast(1)
                else -> 1
            }
            val upd = state.copy(
                error = null,
                lastBookingFeedback = feedback,
                items = newItems,
                checkInIndex = if (hit) index else null,
                quantityInput = quantity,
                checkInFactor = if (wholeUnit) state.checkInFactor else 1,
                checkInUnitLabel = if (wholeUnit) state.checkInUnitLabel else null,
                checkInNote = checkInSuggestion,
            )
            // While the check-in position still has open quantity it stays selected, and the
            // guided or quantity reset below is skipped.
            if (hit) return@update upd
            when {
                upd.guidedPacking -> advanceGuide(upd, index)
                upd.quantityEntry -> upd.copy(quantityInput = 1)
                else -> upd
            }
        }
    }

    // ----- Bildaufnahme -----

    /**
     * Paket-Index, an den ein aufgenommenes Foto gehängt wird: im
     * Verpackungsschritt mit genau einem Paket dieses Paket, sonst der Index
     * nach dem höchsten vorhandenen.
     */
    private fun photoTargetIndex(s: PackUiState): Int = when {
        // Otherwise a new index follows the highest one: packages 1 and 2 give 3, and no packages
        // give 1.
        s.step == PackStep.PACKAGING && s.packages.size == 1 -> s.packages.first().index
        else -> 1 + (s.packages.maxOfOrNull { it.index } ?: 0)
    }
}
