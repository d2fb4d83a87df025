package com.velnotix.wms.ui.packing

import androidx.lifecycle.ViewModel
import com.velnotix.wms.data.SoundFeedback
import de.velnotix.shared.wawi.MdeExpiryLotDto
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class PackViewModel : ViewModel() {
    private val sounds = SoundFeedback.getInstance()

    private val _uiState = MutableStateFlow(PackUiState())

    /**
     * Ablauf-Chargen, die am aktuellen Lagerplatz liegen. Vorrang haben die Chargen aus dem
     * Pick-Plan dieses Platzes; sonst alle Chargen ohne Platz oder mit passendem Platz.
     */
    private fun lotsHere(s: PackUiState, item: PackItemState?): List<MdeExpiryLotDto> {
        val lots = item?.dto?.expiryLots ?: emptyList()
        if (lots.isEmpty()) return lots
        // Once this position's location is freed, its next plan step no longer decides the place,
        // and the active location is used instead.
        val stepCode = if (item != null && s.isLocationFreed(item)) {
            null
        } else {
            nextStep(item)?.locationCode?.trim()?.takeIf { it.isNotEmpty() }
        }
        val code = stepCode ?: s.activeLocationCode?.trim().orEmpty()
        if (code.isEmpty()) return lots
        val planSteps = (item?.dto?.pickPlan ?: emptyList()).filter {
            it.quantity > 0 && it.locationCode?.trim().equals(code, ignoreCase = true)
        }
        if (planSteps.isNotEmpty()) {
            val fromPlan = lots.filter { lot ->
                planSteps.any { it.expiryDate == lot.expiryDate && it.batchNumber == lot.batchNumber }
            }
            // If no lot matches a plan step by expiry and batch, selection falls back to the
            // location filter below.
            if (fromPlan.isNotEmpty()) return fromPlan
        }
        val here = lots.filter {
            // Lots without a location count as being at every place.
            it.locationCode.isNullOrBlank() || it.locationCode?.trim().equals(code, ignoreCase = true)
        }
        return here
    }

    /** Obergrenze der Mengeneingabe: im geführten Packen die offene Menge hier (mindestens 1). */
    private fun maxQuantityInput(s: PackUiState): Int {
        val idx = s.checkInIndex ?: s.currentIndex
        val open = openHere(s, s.items.getOrNull(idx))
        // Open may be 0 when nothing is left here, so the limit stays at least 1 to match the
        // lower bound in setQuantity. Without guided packing there is no upper limit.
        return if (s.guidedPacking) open.coerceAtLeast(1) else Int.MAX_VALUE
    }

    fun incQuantity() {
        _uiState.update { state ->
            state.copy(quantityInput = (state.quantityInput + 1).coerceAtMost(maxQuantityInput(state)))
        }
    }

    fun decQuantity() {
        _uiState.update { state ->
            state.copy(quantityInput = (state.quantityInput - 1).coerceAtLeast(1))
        }
    }

    fun setQuantity(q: Int) {
        _uiState.update { state ->
            state.copy(quantityInput = q.coerceIn(1, maxQuantityInput(state)))
        }
    }

    private fun focusOn(state: PackUiState, index: Int): PackUiState =
        state.copy(
            currentIndex = index,
            quantityInput = openHere(state, state.items.getOrNull(index)),
        )

    /** Bleibt auf der Position, solange sie offen ist; sonst zur ersten offenen (-1 = keine). */
    private fun advanceGuide(state: PackUiState, lastIndex: Int): PackUiState {
        if (!state.guidedPacking) return state
        val stillOpen = state.items.getOrNull(lastIndex)?.done == false
        // When every item is done, the target is -1, and focusOn finds no item there.
        val target = if (stillOpen) lastIndex else state.items.indexOfFirst { !it.done }
        return focusOn(state, target)
    }

    fun clearActiveLocation() {
        _uiState.update {
            it.copy(error = null, message = null, activeLocationCode = null)
        }
    }

    /** Übernimmt [code] als aktiven Lagerplatz, wenn eine offene Position mit echtem Platz dort liegt. */
    private fun tryConfirmLocation(code: String): Boolean {
        val loc = code.trim()
        if (loc.isEmpty()) return false
        val s = _uiState.value
        // Only a position with a real location can confirm the code, but the count below also
        // includes matching positions without one.
        val known = s.items.any { !it.done && it.matchesLocation(loc) && it.hasRealLocation }
        if (!known) return false
        sounds.scanSuccess()
        val waiting = s.items.count { !it.done && it.matchesLocation(loc) }
        _uiState.update {
            it.copy(
                error = null,
                message = "Lagerplatz $loc bestätigt — $waiting Position(en) hier",
                activeLocationCode = loc,
            )
        }
        return true
    }

    fun onExpiryChosen(lot: MdeExpiryLotDto) {
        val s = _uiState.value
        val idx = s.expiryChoiceIndex ?: return
        val item = s.items.getOrNull(idx) ?: return
        val target = s.pendingCountQty ?: return
        val note = s.pendingCountNote
        // When the count already meets or exceeds the target, at least 1 is still booked.
        val wanted = (target - item.currentQty).coerceAtLeast(1)
        // A lot quantity of 0 or less does not cap the take, and the full wanted amount is booked.
        // For example, target 10 and current 7 give wanted 3, and a lot of 2 gives takeNow 2.
        val takeNow = if (lot.quantity > 0) minOf(wanted, lot.quantity) else wanted
        // The pending values are read above before this clears them.
        _uiState.update {
            it.copy(
                expiryChoiceIndex = null,
                expiryChoiceLots = emptyList(),
                pendingCountQty = null,
                pendingCountNote = null,
            )
        }
        // Reicht die Charge nicht für die ganze Menge, bleibt der Hinweis für den Rest aufgehoben.
        val effectiveNote = if (takeNow < wanted) null else note
        bookAndCount(idx, takeNow, lot, effectiveNote)
    }
}
