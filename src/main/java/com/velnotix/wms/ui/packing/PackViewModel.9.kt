package com.velnotix.wms.ui.packing

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velnotix.wms.data.ApiErrorText
import com.velnotix.wms.data.SoundFeedback
import com.velnotix.wms.data.WarehouseRepository
import de.velnotix.shared.wawi.MdeStockCorrectionRequest
import de.velnotix.shared.wawi.WaWiApiService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.util.UUID

class PackViewModel(
    private val api: WaWiApiService,
    private val sounds: SoundFeedback,
    private val warehouseRepository: WarehouseRepository,
    private val _uiState: MutableStateFlow<PackUiState>,
) : ViewModel() {

    fun confirmStockCorrection(more: Boolean) {
        val correction = _uiState.value
        val index = correction.correctionIndex ?: return
        val item = correction.items.getOrNull(index) ?: return
        val orderId = correction.orderId ?: return
        val articleId = item.dto.articleId ?: return
        val plannedCode = correction.correctionLocation
        val qty = correction.correctionDelta
        // The sign comes only from more, so a zero or negative delta would book nothing or book
        // the wrong way.
        if (qty <= 0) return
        // Read before the launch so the batch and expiry sent belong to the plan shown when the
        // user confirmed.
        val plannedStep = nextStep(item)

        // Setting booking blocks countScan until the request ends, so every path below must clear
        // it again.
        _uiState.update { it.copy(booking = true) }
        viewModelScope.launch {
            // A thrown network or parsing error becomes a null response and is handled by the
            // error branch with status code 0.
            val response = runCatching {
                val warehouseId = warehouseRepository.getActiveWarehouseId()
                val req = MdeStockCorrectionRequest(
                    articleId = articleId,
                    locationCode = plannedCode.orEmpty(),
                    // Mehrbestand bucht zu, Fehlbestand bucht ab.
                    delta = if (more) qty else -qty,
                    expiryDate = plannedStep?.expiryDate,
                    batchNumber = plannedStep?.batchNumber,
                    requestId = UUID.randomUUID().toString(),
                    warehouseId = warehouseId,
                )
                api.packStockCorrection(orderId, req)
            }.getOrNull()
            val body = response?.body()
            if (response?.isSuccessful == true && body != null && body.success) {
                val corrected = body.pickPlan.orEmpty()
                // Stops with zero quantity are skipped. For plan [A:0, B:5], the hint names B with
                // 5 pieces.
                val nextStop = corrected.firstOrNull { it.quantity > 0 }
                _uiState.update { s ->
                    val updated = s.items.toMutableList()
                    // If the item at index is gone by the time the reply arrives, only booking is
                    // cleared. Null response fields keep the old values.
                    val p = updated.getOrNull(index)?.let { slot ->
                        slot.copy(
                            dto = slot.dto.copy(
                                pickPlan = body.pickPlan ?: slot.dto.pickPlan,
                                expiryLots = body.expiryLots ?: slot.dto.expiryLots,
                                shortfallQuantity = body.shortfallQuantity
                                    ?: slot.dto.shortfallQuantity,
                            ),
                        )
                    } ?: return@update s.copy(booking = false)
                    updated[index] = p
                    val hint = when {
                        more -> "Bestand korrigiert (+$qty) — bitte erneut scannen"
                        nextStop != null -> "Fehlbestand gebucht (-$qty) — weiter zu " +
                            "${nextStop.locationCode ?: "einem anderen Platz"}, dort liegen " +
                            "${nextStop.quantity} Stück"
                        else -> "Fehlbestand gebucht (-$qty) — kein weiterer Platz führt " +
                            "diesen Artikel. Position kann als Teillieferung abgeschlossen werden."
                    }
                    // After a shortfall with another stop, the active location is cleared so that
                    // stop is scanned next. After a surplus, the location and check-in stay so the
                    // same place is rescanned.
                    s.copy(
                        booking = false, items = updated,
                        activeLocationCode = if (!more && nextStop != null) null else s.activeLocationCode,
                        checkInIndex = if (more) s.checkInIndex else null,
                        message = hint,
                    )
                }
                sounds.scanSuccess()
            } else {
                sounds.error()
                _uiState.update {
                    it.copy(
                        booking = false,
                        error = ApiErrorText.from(
                            response?.errorBody()?.string(), response?.code() ?: 0
                        ),
                    )
                }
            }
        }
    }

    fun cancelExpiryChoice() {
        _uiState.update {
            it.copy(
                expiryChoiceIndex = null,
                expiryChoiceOptions = emptyList(),
                expiryChoiceCode = null,
                expiryChoiceUnit = null,
            )
        }
    }

    private fun countScan(idx: Int, unit: ScanUnit = ScanUnit()) {
        val s = _uiState.value
        if (s.booking) return
        // idx must be a valid item index, otherwise this throws.
        val current = s.items[idx]
        // Already packed and counted pieces are excluded, never below zero. For example, required
        // 10, packed 4 and current 3 leaves 3 open.
        val open = (current.required - current.packedQty - current.currentQty).coerceAtLeast(0)
        // Gebindescan: zählt den Gebindefaktor, bei Mengenbestätigung mal der eingegebenen Anzahl.
        if (unit.factor > 1) {
            val suffix = unit.label ?: "Gebinde"
            val bundles = if (s.confirmScan) s.quantityInput.coerceAtLeast(1) else 1
            val total = bundles * unit.factor
            // A bundle that exceeds the open quantity is refused as a whole and nothing is
            // counted. With 2 bundles of 6 and 10 open, the total is 12, so the scan is refused.
            if (total > open) {
                sounds.error()
                _uiState.update {
                    it.copy(
                        error = if (bundles > 1)
                            "$bundles × $suffix (${unit.factor} Stk.) sind $total Stück — es sind " +
                                "aber nur noch $open offen."
                        else
                            "$suffix umfasst ${unit.factor} Stück, es sind aber nur noch $open " +
                                "offen. Bitte einzeln scannen oder ein kleineres Gebinde nehmen."
                    )
                }
                return
            }
            val unitHint = when {
                bundles > 1 -> "$bundles × $suffix = $total Stück"
                else -> "$suffix erkannt: +$total"
            }
            _uiState.update { it.copy(bundleFactor = unit.factor, bundleLabel = suffix) }
            applyCount(idx, current.currentQty + total, unitHint)
            return
        }
        val add = when {
            // Ohne Mengeneingabe zählt jeder Scan ein Stück.
            !s.quantityEntry && !s.confirmScan -> 1
            // In guided packing, scanning an item other than the current one counts its whole open
            // quantity.
            s.guidedPacking && idx != s.currentIndex -> openQuantityOf(current)
            else -> s.quantityInput.coerceAtLeast(1)
        }
        // Rückmeldung zur erfassten Menge.
        val hint = when {
            unit.factor > 1 -> (unit.label ?: "Gebinde") + " erkannt: +${unit.factor}"
            add > 1 && add > open -> "$add erfasst — nur noch $open offen, auf $open begrenzt"
            add > 1 -> "+$add erfasst"
            else -> null
        }
        applyCount(idx, current.currentQty + add, hint)
    }

    /** Markiert eine Position als nicht lieferbar oder hebt das auf; nur bei erlaubter Teillieferung. */
    fun toggleUnavailable(index: Int) {
        val s = _uiState.value
        val p = s.items.getOrNull(index) ?: return
        // Without partial shipment the toggle is silently ignored.
        if (!s.allowPartialShipment) return
        val updated = s.items.toMutableList()
        val nowUnavailable = !p.unavailable
        updated[index] = p.copy(unavailable = nowUnavailable)
        // The pieces still not packed, never below zero. For example, quantity 8 and total 5 gives
        // 3.
        val onHand = (p.dto.quantity - p.totalQty).coerceAtLeast(0)
        _uiState.update {
            it.copy(
                error = null,
                items = updated,
                message = if (nowUnavailable)
                    "${p.dto.name ?: p.dto.sku}: $onHand Stk. bleiben offen"
                else null,
            )
        }
        persistShortfall(index, !nowUnavailable)
        // Bei neu fehlender Ware direkt die Auswahl des Fehlgrunds öffnen.
        if (nowUnavailable && _uiState.value.shortfallReasons.isNotEmpty()) {
            _uiState.update { it.copy(shortfallDraftIndex = index) }
        }
    }

}
