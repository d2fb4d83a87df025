package com.velnotix.wms.ui.receipt

import com.velnotix.wms.ui.stocktake.StorageLocationOption

/**
 * With no lines, totalItems is 0 and allLinesTrackingOk is true, since all() on an empty list
 * returns true.
 */
data class ReceiptUiState(
    val lines: List<ReceiptLine> = emptyList(),
    val lastMessage: String? = null,
    val booking: Boolean = false,
    /** Id des zuletzt gebuchten Wareneingangs. */
    val lastReceiptId: String? = null,
    /**
     * Index der Position in [lines], deren Trace-Pflichtfelder gerade erfasst
     * werden: null = keiner aktiv (normaler Scan-Modus).
     */
    val pendingTrackingIndex: Int? = null,
    val usesLocations: Boolean = false,
    val locationModeKnown: Boolean = false,
    val availableLocations: List<StorageLocationOption> = emptyList(),
    /** true, waehrend der Lagerplatz erfasst wird. */
    val locationStep: Boolean = false,
    /** Scan/Freitext-Eingabe des Lagerplatzes. */
    val locationScanInput: String = "",
    /** true, waehrend die Lagerplatz-Auswahl offen ist. */
    val locationPickerOpen: Boolean = false,
    val locationSearch: String = "",
    val locationError: String? = null,
) {
    /**
     * Sums raw quantities without applying packagingFactor. Lines with quantities 2 and 5 give 7,
     * while distinctItems gives 2.
     */
    val totalItems: Int get() = lines.sumOf { it.quantity }
    val distinctItems: Int get() = lines.size

    /** True, wenn bei keiner Position Pflichtfelder (MHD/Charge/S/N) fehlen. */
    val allLinesTrackingOk: Boolean get() = lines.all { it.trackingOk }
}
