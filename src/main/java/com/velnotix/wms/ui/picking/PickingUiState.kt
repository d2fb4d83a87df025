package com.velnotix.wms.ui.picking

import com.velnotix.wms.ui.components.ShortfallReasonOption
import de.velnotix.shared.wawi.MdePickableOrderDto
import de.velnotix.shared.wawi.MdePickingListDto
import de.velnotix.shared.wawi.MdePicklistTemplateDto

/** Der gesamte Zustand des Picking-Screens. */
data class PickingUiState(
    val step: PickingStep = PickingStep.SELECT,

    // Uebergreifend
    val loadingOpen: Boolean = false,
    val busy: Boolean = false,
    val error: String? = null,
    val infoMessage: String? = null,

    // Auswahl
    val openPickLists: List<MdePickingListDto> = emptyList(),
    val selectedOrderIds: Set<String> = emptySet(),
    val templates: List<MdePicklistTemplateDto> = emptyList(),

    // Pickliste
    val pickListId: String? = null,
    val pickListNumber: String? = null,
    val orderNumber: String? = null,
    val items: List<PickItemState> = emptyList(),
    val currentIndex: Int = -1,
    /** Erfasste Menge. */
    val quantityInput: Int = 0,

    // Auftragsauswahl
    val loadingPickableOrders: Boolean = false,
    val pickableOrders: List<MdePickableOrderDto> = emptyList(),

    /** Auftrag, fuer den eine Rueckfrage zur Teillieferung offen ist. */
    val partialPromptOrderId: String? = null,
    /** Text der Rueckfrage. */
    val partialPromptMessage: String? = null,

    // Traceability: Chargen-/Verfallsdaten-Scanfelder
    /** Gescannte Charge fuer den aktuellen Artikel. */
    val batchInput: String = "",
    /** Gescanntes Verfallsdatum fuer den aktuellen Artikel — null, solange ungeklaert. */
    val expiryInput: String? = null,
    /** Verfallsdatum-Modus, Standard 'ask'. */
    val expirySelectionMode: String = "ask",
    /** Verfallsdatum wird manuell eingegeben. */
    val manualExpiryEntry: Boolean = false,
    /** Vom Benutzer gewaehlte Chargenmenge. */
    val gewaehlteChargeMenge: Int? = null,

    /** Gescannte Seriennummern fuer die aktuelle Position. */
    val serialInputs: List<String> = emptyList(),

    // Lagerorte
    /** Lagerort muss vor dem Picken gescannt werden. */
    val requireLocationScan: Boolean = false,
    /** Es werden Lagerorte genutzt. */
    val usesStorageLocations: Boolean = false,
    /** Erfasster Ort der aktuellen Station (null = noch nicht gescannt/bestaetigt). */
    val activeLocationCode: String? = null,

    /** Vorbelegung der Mengeneingabe, Standard 'full'. */
    val quantityPrefill: String = "full",
    /** Artikel-IDs, deren Lagerort freigegeben wurde. */
    val freeLocationArticles: Set<String> = emptySet(),
    /** Wenn gesetzt: Dialog „Station leer?" fuer diese Item-Position offen. */
    val emptyPromptIndex: Int? = null,
    /** Erwarteter Lagerort-Code dieser Station (zum Anzeigen/Vergleichen). */
    val emptyPromptCode: String? = null,
    /** Nachzuziehende Menge. */
    val emptyPromptQty: Int = 0,

    /** Benutzereinstellung: Artikel per Scan bestaetigen. */
    val confirmScan: Boolean = true,

    /** Benutzereinstellung: Menge manuell erfassen. */
    val quantityEntry: Boolean = false,

    /** Wenn gesetzt: Einbuch-Dialog fuer diese Position offen. */
    val checkInIndex: Int? = null,
    /** Umrechnungsfaktor der Erfassungseinheit. */
    val packageQty: Int = 1,
    /** Bezeichnung der Erfassungseinheit. */
    val packageLabel: String? = null,
    /** Hinweis im Einbuch-Dialog. */
    val packageHint: String? = null,
    /** Auswaehlbare Gruende fuer Fehlmengen. */
    val shortfallReasons: List<ShortfallReasonOption> = emptyList(),
    /** Zuletzt gespeicherter Grund zur Vorbelegung. */
    val lastShortfallReason: String? = null,
    /** Wenn gesetzt: Dialog zur Grundauswahl fuer diese Position offen. */
    val reasonPromptIndex: Int? = null,
) {
    // Null when no check-in dialog is open or its index no longer fits items.
    val checkedIn: PickItemState?
        get() = checkInIndex?.let { items.getOrNull(it) }

    // getOrNull turns the default index -1 or any out-of-range index into null instead of an
    // exception.
    val current: PickItemState?
        get() = items.getOrNull(currentIndex)

    // Counts finished items across the whole list, independent of currentIndex.
    val doneCount: Int get() = items.count { it.done }

    // True only when both settings are on and at least one unfinished item has a real location.
    // Once all such items are done, no location scan is owed, even with activeLocationCode still
    // null.
    val locationCheckActive: Boolean
        get() = requireLocationScan && usesStorageLocations && items.any { !it.done && it.hasRealLocation }

    /** True, wenn gerade ein Lagerort-Scan geschuldet ist (Station ohne erfassten Ort). */
    val locationScanPending: Boolean
        get() = locationCheckActive && activeLocationCode == null

    /** Hat dieser Artikel seinen Lagerort freigegeben? */
    fun isLocationFreed(item: PickItemState): Boolean =
        item.dto.articleId != null && freeLocationArticles.contains(item.dto.articleId)

    /** True, wenn fuer diese Position alle erforderlichen Traceability-Daten erfasst sind. */
    val trackingComplete: Boolean
        get() {
            // With no current item, e.g. currentIndex -1 or past the end, tracking is never
            // complete.
            val item = current ?: return false
            // Each field is checked only if the item's dto demands it. A null or blank expiry, a
            // blank batch, or no scanned serial blocks completion. A single serial is enough here,
            // whatever the quantity.
            return !(item.dto.requiresExpiry && expiryInput.isNullOrBlank()) &&
                    !(item.dto.trackBatch && batchInput.isBlank()) &&
                    !(item.dto.trackSerial && serialInputs.isEmpty())
        }
}
