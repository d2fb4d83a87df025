package com.velnotix.wms.ui.packing

import de.velnotix.shared.wawi.MdeExpiryLotDto
import de.velnotix.shared.wawi.MdePackCarrierDto
import de.velnotix.shared.wawi.MdePackCompleteResponse
import de.velnotix.shared.wawi.MdePackCratesDto
import de.velnotix.shared.wawi.MdePackDraftPackageDto
import de.velnotix.shared.wawi.MdePackNonCollectableGroupDto
import de.velnotix.shared.wawi.MdePackOrderDto
import de.velnotix.shared.wawi.MdePackPackagingOptionDto
import de.velnotix.shared.wawi.MdePackPhotoSlotDto
import de.velnotix.shared.wawi.MdePackRecipient
import de.velnotix.shared.wawi.MdePackShippingMethodDto
import de.velnotix.shared.wawi.MdeShortfallReason

data class PackUiState(
    val step: PackStep = PackStep.SELECT,
    val loadingOrders: Boolean = false,
    val busy: Boolean = false,
    val error: String? = null,
    val message: String? = null,

    // Auftragsauswahl
    val orders: List<MdePackOrderDto> = emptyList(),

    // Scan-/Auftragsdaten
    val orderId: String? = null,
    val booking: Boolean = false,
    val orderNumber: String? = null,
    val recipient: MdePackRecipient? = null,
    val items: List<PackItemState> = emptyList(),
    val nonCollectable: List<MdePackNonCollectableGroupDto> = emptyList(),
    val crates: MdePackCratesDto? = null,
    val confirmedNonCollectable: Set<String> = emptySet(),
    // Offene Abfrage zu fehlenden Teilmengen.
    val partialAsk: List<PartialMissingItem>? = null,
    // Ausgeklappte Gruppen nicht sammelbarer Positionen.
    val expandedNonCollectable: Set<String> = emptySet(),
    val carriers: List<MdePackCarrierDto> = emptyList(),
    val selectedCarrier: String? = null,
    val shipMethods: List<MdePackShippingMethodDto> = emptyList(),
    val selectedShipMethodId: String? = null,
    val orderShipMethodName: String? = null,
    val packagingOptions: List<MdePackPackagingOptionDto> = emptyList(),
    val packagingLabels: Map<String, String> = emptyMap(),
    val packagingKind: String? = null,
    val packagingId: String? = null,
    val packagingTouched: Boolean = false,
    val weightInput: String = "",
    val expectedWeightKg: Double = 0.0,

    // Abschluss
    val result: MdePackCompleteResponse? = null,

    // Pro-Paket-Packen: bereits angelegte Pakete der Order.
    val packages: List<MdePackDraftPackageDto> = emptyList(),
    // Gewichts-Eingabe des laufenden Pakets.
    val currentWeightInput: String = "",

    // Feature-Flags / Modus
    val shipMode: ShipMode = ShipMode.PARCEL,
    val directPacking: Boolean = false,
    val allowPartialShipment: Boolean = false,
    val allowManualQuantity: Boolean = false,
    val requireLocationScan: Boolean = false,
    val usesStorageLocations: Boolean = false,

    // Lagerplatz-Prüfung: zuletzt gescannter Lagerplatz-Code.
    val activeLocationCode: String? = null,

    // Mengen-Eingabe statt Einzelscan.
    val quantityEntry: Boolean = false,
    val quantityPrefill: String = "full",
    // Scan-Quittung (Default an).
    val confirmScan: Boolean = true,

    // Paketfoto: off/optional/required + Slots.
    val photoMode: String = "off",
    val photoSlots: List<MdePackPhotoSlotDto> = emptyList(),
    // Zusätzliche, freie Foto-Slots über die Vorlage hinaus.
    val photoAllowExtra: Boolean = false,
    val photoMax: Int = 10,
    // Lokal gehaltene Fotos dieses Pakets.
    val packagePhotos: List<PackagePhotoState> = emptyList(),

    // Check-in-Position (Index in `items`).
    val checkInIndex: Int? = null,

    // Sperr-Dialog; nicht-null = sichtbar.
    val lockPrompt: PackLockPrompt? = null,

    val shortfallConfirmIndex: Int? = null,
    // Gescannter Code zum geöffneten Restmengen-Bestätigungsdialog.
    val shortfallConfirmCode: String? = null,
    // Position für die Auswahl des Restmengen-Grunds.
    val shortfallReasonIndex: Int? = null,
    val shortfallReasons: List<MdeShortfallReason> = emptyList(),
    // Zuletzt gewählter Restmengen-Grund.
    val lastShortfallReason: String? = null,

    // Geführter Schritt-für-Schritt-Modus.
    val guidedPacking: Boolean = false,
    val currentIndex: Int = -1,
    val quantityInput: Int = 1,

    // Check-in: Umrechnungsfaktor und Einheit.
    val checkInFactor: Int = 1,
    val checkInUnitLabel: String? = null,
    // Notiz zum Check-in.
    val checkInNote: String? = null,
    val mergeSourceIndex: Int? = null,
    val correctionIndex: Int? = null,
    val correctionDelta: Int = 0,
    val correctionLocation: String? = null,
    val correctionKnown: Int = 0,
    val expiryChoiceIndex: Int? = null,
    val expiryChoiceLots: List<MdeExpiryLotDto> = emptyList(),
    // Vorgemerkte Zählmenge und Notiz.
    val pendingCountQty: Int? = null,
    val pendingCountNote: String? = null,

    // MHD-Auswahlmodus.
    val expirySelectionMode: String = "ask",
    // Artikel, deren Lagerplatz-Prüfung freigegeben ist.
    val freeLocationArticles: Set<String> = emptySet(),

    // Leer-Bestätigung: Position, gescannter Lagerplatz und Menge.
    val emptyPromptIndex: Int? = null,
    val emptyPromptCode: String? = null,
    val emptyPromptQuantity: Int = 0,

    // Auftragsliste: Filter und Anzahl unterbrochener Aufträge.
    val filter: PackFilter = PackFilter(),
    val filterSheetOpen: Boolean = false,
    val interruptedCount: Int = 0,

    // Versandarten der Auftragsliste.
    val shippingMethods: List<MdePackShippingMethodDto> = emptyList(),
    // Verkaufskanal-Namen.
    val channels: List<String> = emptyList(),
    // Suchtext der Auftragsliste.
    val searchQuery: String = "",
) {
    // Not capped per position, so this can exceed `totalCount`.
    val scannedCount get() = `items`.sumOf { it.totalQty }
    val totalCount get() = `items`.sumOf { it.dto.quantity }
    // An empty item list never counts as fully scanned, so `readyForShipping` and
    // `nichtsZuVersenden` stay false without positions.
    val allScanned get() = `items`.isNotEmpty() && `items`.all { it.done }

    // A group stays open while any of its positions is unconfirmed. A group without positions
    // never counts as open.
    val nonCollectableOpen get() = nonCollectable.any { g -> g.positions.any { it.orderItemId !in confirmedNonCollectable } }

    // Lagerplatz-Prüfung aktiv, solange eine offene Position einen echten Lagerplatz hat.
    val locationCheckActive get() = requireLocationScan && usesStorageLocations
            && items.any { !it.done && it.hasRealLocation }

    // Lagerplatz-Scan steht noch aus.
    val locationScanPending get() = locationCheckActive && activeLocationCode == null

    // Positions without an article id are never freed.
    fun isLocationFreed(item: PackItemState): Boolean
        = item.dto.articleId != null && item.dto.articleId in `freeLocationArticles`

    // Geführter Modus: die Position unter dem Cursor (null ohne geführten Modus).
    val currentItem get() = if (guidedPacking) items.getOrNull(currentIndex) else null

    fun isPartialShipment(): Boolean {
        return items.any { it.isShort }
    }

    // Clamped per position, so overscanning one position does not hide a gap in another. With A
    // ordered 3 and scanned 5, and B ordered 2 and scanned 0, the result is 2, not 0.
    val missingCount get() = items.sumOf { (it.dto.quantity - it.totalQty).coerceAtLeast(0) }

    val missingSerialItems get() = items.filter { it.serialsMissing > 0 }

    // Pro-Paket-Packen: laufendes Paket = items mit currentQty > 0.
    val currentPackageItems get() = items.filter { it.currentQty > 0 }

    // Counts only the running package; units of saved packages are added in `verpackteEinheiten`.
    val currentPackageUnits get() = items.sumOf { it.currentQty }

    // Uses the running quantity only. For example, 0.25 kg per unit × 4 units gives 1.0 kg.
    val currentPackageExpectedKg get() = items.sumOf { it.dto.unitWeightKg * it.currentQty }

    val packageCount get() = packages.size

    // Gemeinsame Einheiten aller Pakete (angelegt + laufend).
    val verpackteEinheiten
        get() = packages.sumOf { p -> p.unitCount } + currentPackageUnits

    // Alles erfasst, aber nichts verpackt.
    val nichtsZuVersenden get() = allScanned && verpackteEinheiten == 0

    // Needs at least one unit in a saved or running package. Fully scanned with zero units is the
    // `nichtsZuVersenden` case instead.
    val readyForShipping get() = allScanned && verpackteEinheiten > 0

    // Paketfoto: aus dem Modus abgeleitet.
    val photoEnabled get() = photoMode == "optional" || photoMode == "required"
    val photoRequired get() = photoMode == "required"

    // Wirksame Slots: die Vorlage; ohne Vorlage genau ein Slot 1 nach Modus.
    val photoSlotsEffective: List<MdePackPhotoSlotDto>
        get() = when {
            // The mode is checked before the template, so "off" yields no slots even when
            // `photoSlots` is filled.
            !photoEnabled -> emptyList()
            photoSlots.isNotEmpty() -> photoSlots
            else -> listOf(MdePackPhotoSlotDto(1, null, photoRequired))
        }

    // Bereits gespeicherte Slots (nur bei genau einem Paket): `photos`,
    // ersatzweise `photoKey` → Slot 1.
    val storedPhotoSlots: Set<Int>
        get() {
            // Stored slots are only attributed when there is exactly one package. With none or
            // several, nothing counts as stored, so every required slot needs a local photo.
            if (packages.size != 1) return emptySet()
            val p = packages.first()
            // A non-empty `photos` list wins. `photoKey` is only read when that list is empty, and
            // then it stands for slot 1.
            if (p.photos.isNotEmpty()) return p.photos.map { it.slot }.toSet()
            return if (p.photoKey.isNullOrBlank()) emptySet() else setOf(1)
        }

    // Fotos außerhalb der wirksamen Slots.
    val extraPhotos: List<PackagePhotoState>
        get() {
            // Photos in template slots are reserved. When photos are disabled, no slot is reserved
            // and every local photo counts as extra.
            val reserved = photoSlotsEffective.map { it.slot }.toSet()
            return packagePhotos.filterNot { it.slot in reserved }
        }

    // Only local photos are checked here; stored slots are accounted for in
    // `singlePackagePhotoSatisfied`. With required slots 1 and 2 and a local photo for slot 2,
    // this yields slot 1.
    val missingRequiredPhotoSlots: List<MdePackPhotoSlotDto>
        get() = photoSlotsEffective.filter { it.required && packagePhotos.none { p -> p.slot == it.slot } }

    // Pflicht-Slots entweder lokal vorhanden oder bereits gespeichert.
    val singlePackagePhotoSatisfied: Boolean
        get() = missingRequiredPhotoSlots.all { storedPhotoSlots.contains(it.slot) }

    // Offenes Paket neben bestehenden Paketen, Pflichtfoto fehlt.
    val openPackageNeedsPhoto: Boolean
        get() = currentPackageUnits > 0 && packages.isNotEmpty() && missingRequiredPhotoSlots.isNotEmpty()

    // Neuer Zusatz-Slot = nächster freier Platz (Vorlage ∪ bereits angelegte freie).
    val nextExtraPhotoSlot: Int
        get() = maxOf(photoSlotsEffective.size, packagePhotos.maxOfOrNull { it.slot } ?: 0) + 1

    // The limit counts every local photo, template slots included. With `photoMax` 10 and 10 local
    // photos, no extra slot can be added.
    val canAddExtraPhoto: Boolean
        get() = photoEnabled && photoAllowExtra && packagePhotos.size < photoMax
}
