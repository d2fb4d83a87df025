package com.velnotix.wms.ui.packing

import androidx.lifecycle.ViewModel
import com.velnotix.wms.data.SoundFeedback
import de.velnotix.shared.wawi.MdePickStepDto
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class PackViewModel() : ViewModel() {
    private val _uiState = MutableStateFlow(PackUiState())

    private val sounds: SoundFeedback = SoundFeedback.get()

    // -------------------------------------------------------- Scan-Annahme
    // Jeder Scan wird auf Artikel, passende Einheit, Lagerplatz und Check-in geprueft;
    // passt etwas nicht, gibt es einen Hinweis statt einer Buchung.

    private fun onItemScan(code: String) {
        val s = _uiState.value
        // 1. EINHEIT des Auftrags zum Code finden (ganzer Auftrag, nicht nur der Platz).
        val hit = s.items.withIndex().firstNotNullOfOrNull { (i, it) -> it.matchUnit(code)?.let { i to it } }
        if (hit == null) {
            // Kein Artikel im Auftrag. Im "Lagerplatz scannen"-Zustand darf der Code
            // stattdessen den Platz quittieren.
            if (s.locationScanPending && tryConfirmLocation(code)) return
            sounds.error(); _uiState.update { it.copy(error = "Artikel nicht in diesem Auftrag: $code") }; return
        }
        val (idx, unit) = hit
        val item = s.items[idx]
        // Bereits komplett gepackt → klare Meldung statt Doppelverbuchung.
        if (item.done) {
            // Als nicht verfuegbar markierter Artikel: Markierung aufheben und normal weiter pruefen.
            if (item.unavailable) {
                // There is no return here, so a scan that clears the unavailable mark goes on
                // through the location and quantity checks.
                _uiState.update { st ->
                    val list = st.items.toMutableList()
                    // The index comes from the earlier snapshot, so getOrNull skips the update if
                    // the list has since shrunk.
                    st.items.getOrNull(idx)?.let { list[idx] = it.copy(unavailable = false) }
                    st.copy(error = null, items = list)
                }
            } else if (!item.hasShortfall) {
                sounds.error(); _uiState.update { it.copy(info = "${item.dto.name ?: item.dto.sku}: ${item.doneReason}") }; return
            }
            // Artikel mit Fehlmenge: weiter zur Lagerplatz-Logik unten, Nachbuchung erlauben.
        }

        // 2. Lagerplatz-GATE: im Platz-Modus muss der Artikel auf dem aktuell
        // aktiven Lagerplatz liegen.
        if (s.locationCheckActive) {
            val active = s.activeLocationCode
            if (active == null) { sounds.error(); _uiState.update { it.copy(error = "Bitte zuerst den Lagerplatz scannen${item.dto.storageLocation?.let { " — erwartet: $it" } ?: ""}") }; return }
            if (!item.matchesLocation(active)) {
                sounds.error()
                // The first of storageLocations is preferred over the single storageLocation.
                val expected = item.dto.storageLocations.firstOrNull() ?: item.dto.storageLocation
                _uiState.update { it.copy(error = "${item.dto.name ?: item.dto.sku} liegt nicht auf $active${expected?.let { " — erwartet: $it" } ?: ""}. Erst den Platz scannen.") }
                return
            }
            // Naechste zu sammelnde pickPlan-Phase (erste mit offener Menge).
            val step = nextStep(item)
            val gemeint = step?.locationCode?.trim()
            // Kernregel: ohne freigegebenen Platz muss der aktive Platz der der naechsten Phase sein.
            if (!gemeint.isNullOrEmpty() && !s.isLocationFreed(item) &&
                !gemeint.equals(active, ignoreCase = true)
            ) {
                sounds.error()
                _uiState.update { it.copy(error = "${item.dto.name ?: item.dto.sku} wird auf $gemeint gesammelt, nicht auf $active. Bitte dorthin gehen — oder unten „Von anderem Platz sammeln“ wählen.") }
                return
            }
        }

        // 3. Artikel mit Fehlmenge: Scan vormerken statt direkt zu buchen.
        val qualifies = item.hasShortfall && s.checkInIndex == null
        if (qualifies) {
            _uiState.update {
                it.copy(
                    pendingCheckIndex = idx, pendingCheckCode = code,
                    error = null,
                )
            }
            return
        }
        // 4. Mengen-Bestaetigung aktiv.
        if (s.confirmScan) {
            val checkIn = s.checkInIndex
            if (checkIn == null) {
                // Check-in-Dialog oeffnen, Menge vorbelegen.
                val openQty = openHere(s, item)
                val totalOpen = openQuantityOf(item)
                val cappedByLocation = openQty < totalOpen
                // Bundle units are offered only when at least one whole bundle is still open here.
                // Example: factor 6 with 10 open prefills 10 / 6 = 1 bundle with "all" prefill.
                // With 4 open, single units are used and a hint is shown.
                val bundleFits = unit.factor > 1 && openQty >= unit.factor
                val prefillAll = s.quantityEntry && s.quantityPrefill != "one"
                val preset = when {
                    bundleFits && prefillAll -> openQty / unit.factor
                    bundleFits -> 1
                    prefillAll -> openQty
                    else -> 1
                }
                sounds.scanSuccess()
                _uiState.update {
                    it.copy(
                        error = null, info = null,
                        checkInIndex = idx,
                        checkInEntry = preset.coerceAtLeast(1),
                        checkInFactor = if (bundleFits) unit.factor else 1,
                        checkInUnitLabel = if (bundleFits) unit.label else null,
                        checkInHint = when {
                            cappedByLocation -> "Hier liegen nur $openQty von $totalOpen — Rest an einem anderen Platz"
                            unit.factor > 1 && !bundleFits -> "${unit.label ?: "Gebinde"} fasst ${unit.factor} Stk., offen sind nur $openQty — bitte einzeln scannen"
                            else -> null
                        },
                    )
                }
                return
            }
            // Scanning the same item again while its dialog is open counts one more unit.
            if (checkIn == idx) { countScan(idx, unit); return }
            // Check-in laeuft bereits fuer einen ANDEREN Artikel -> klare Fuehrung.
            val open = s.items.getOrNull(checkIn)
            sounds.error(); _uiState.update { it.copy(error = "Anderer Artikel — bitte ${open?.dto?.let { it.name ?: it.sku } ?: "den offenen Artikel"} bestätigen oder abbrechen.") }; return
        }
        // 5. Sonst eine Einheit zaehlen.
        countScan(idx, unit)
    }

    // -------------------------------------------------------- Check-in-Dialog

    /** Bricht den Check-in-Dialog ab. */
    fun cancelCheckIn() {
        // The factor is reset to 1 so that the next dialog starts in single units.
        _uiState.update {
            it.copy(
                error = null, info = null,
                checkInIndex = null, checkInFactor = 1, checkInUnitLabel = null, checkInHint = null,
            )
        }
    }

    /** Offene Menge eines Artikels (fuer Maximal-Menge & Vorbelegung). */
    private fun openQuantityOf(item: PackItemState?): Int =
        if (item == null) 1 else (item.required - item.packedQty - item.currentQty).coerceAtLeast(1)

    /** Naechste noch zu sammelnde Pick-Phase: die erste im pickPlan mit offener Menge. */
    private fun nextStep(item: PackItemState?): MdePickStepDto? =
        item?.dto?.pickPlan?.firstOrNull { it.quantity > 0 }

    /** Bestand des zu pruefenden Artikels am aktuell aktiven Lagerplatz (gemaess pickPlan). */
    private fun stockHere(s: PackUiState, item: PackItemState?): Int? {
        val code = s.activeLocationCode?.trim().orEmpty()
        if (item == null || code.isEmpty() || !item.hasRealLocation) return null
        val lines = item.dto.pickPlan
        if (lines.isEmpty()) return null
        val hier = lines.filter { it.locationCode?.trim().equals(code, ignoreCase = true) }
        // Zero means the location is not in the pickPlan, unlike null, which means there is no
        // location limit at all.
        if (hier.isEmpty()) return 0
        return hier.sumOf { it.quantity }
    }

    /** Maximal scannbare Menge hier: offene Menge, begrenzt auf den Bestand am aktiven Platz. */
    private fun openHere(s: PackUiState, item: PackItemState): Int {
        val open = openQuantityOf(item)
        val hier = stockHere(s, item) ?: return open
        // Kein Bestand hier: die ganze offene Menge anbieten.
        return if (hier <= 0) open else minOf(open, hier).coerceAtLeast(1)
    }

}
