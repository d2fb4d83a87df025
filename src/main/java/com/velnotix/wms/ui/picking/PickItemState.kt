package com.velnotix.wms.ui.picking

import de.velnotix.shared.wawi.MdeExpiryLotDto
import de.velnotix.shared.wawi.MdePickItemDto
import de.velnotix.shared.wawi.MdePickStepDto

/** Erfassungs-Zustand einer Kommissionier-Position. */
data class PickItemState(
    val dto: MdePickItemDto,
    val pickedQty: Int = dto.quantityPicked,
) {
    val required: Int get() = dto.quantityRequired
    /**
     * Picking more than required still counts as done.
     */
    val done: Boolean get() = pickedQty >= required

    /** Erfordert Seriennummern-, Chargen- oder MHD-Erfassung. */
    val needsTracking: Boolean get() = dto.trackSerial || dto.expiryLots.isNotEmpty() || dto.trackBatch || dto.requiresExpiry

    /** Plan nach einer Entnahme von [qty]: die Schritte werden der Reihe nach um die Menge verringert. */
    fun planAfterPick(qty: Int): List<MdePickStepDto> {
        var left = qty
        return dto.pickPlan.map { s -> val take = minOf(left, s.quantity.coerceAtLeast(0)); left -= take; s.copy(quantity = s.quantity - take) }
    }

    /** Nächster zu pickender Schritt. */
    val nextStep: MdePickStepDto? get() = dto.pickPlan.firstOrNull { it.quantity > 0 }

    /** Fester Zielort des aktuellen Schritts (sonst Lagerort der Position). */
    val targetLocation: String?
        get() = when {
            // A null step, or a step with a blank location, falls back to the position's storage
            // location.
            !nextStep?.locationCode.isNullOrBlank() -> nextStep?.locationCode
            else -> dto.storageLocation
        }

    /**
     * MHD-Chargen, die zum aktuellen Pick-Schritt gehören.
     *
     * Filtert auf dieselbe Location wie der Schritt; Chargen ohne Location
     * bleiben immer enthalten. Hat der Schritt keine Location, werden alle
     * Chargen geliefert.
     *
     * @param freed true liefert alle Chargen des Artikels ungefiltert.
     */
    fun lotsAtStep(freed: Boolean): List<MdeExpiryLotDto> {
        val lots = dto.expiryLots
        if (lots.isEmpty() || freed) return lots
        // Without a usable step location no filtering is done. The comparison below is trimmed and
        // case-insensitive.
        val wanted = nextStep?.locationCode?.trim()?.takeIf { it.isNotEmpty() } ?: return lots
        return lots.filter { lot ->
            lot.locationCode.isNullOrBlank() || lot.locationCode?.trim().equals(wanted, ignoreCase = true)
        }
    }

    /** Menge des aktuellen Schritts (step-genau, begrenzt auf Restmenge). */
    val stepQuantity: Int get() = (nextStep?.quantity ?: (required - pickedQty))
        .coerceAtMost((required - pickedQty).coerceAtLeast(0))

    fun matches(code: String): Boolean {
        val c = code.trim()
        // A blank scan never matches. SKU, EAN and packaging barcodes are compared
        // case-insensitively.
        if (c.isEmpty()) return false
        if (dto.sku?.equals(c, ignoreCase = true) == true) return true
        if (dto.ean?.equals(c, ignoreCase = true) == true) return true
        return dto.packagingBarcodes.any { it.ean?.equals(c, ignoreCase = true) == true }
    }

    /** Liegt der Artikel am gescannten Ort (oder hat die Position keine realen Orte)? */
    fun matchesLocation(code: String): Boolean {
        // Blank entries and the placeholder "DEFAULT" (in any case) are not real locations. If
        // nothing else remains, every scanned code is accepted, even an empty one.
        val locs = dto.storageLocations.filter { it.isNotBlank() && !it.equals("DEFAULT", true) }
        if (locs.isEmpty()) return true
        val c = code.trim()
        return locs.any { it.equals(c, ignoreCase = true) }
    }
    /** Hat die Position reale Lagerorte (nicht leer, nicht DEFAULT)? */
    val hasRealLocation: Boolean
        get() = dto.storageLocations.any { it.isNotBlank() && !it.equals("DEFAULT", true) }

    /**
     * Rechnet einen gescannten Barcode auf Basiseinheiten um.
     * Ist der Code ein hinterlegtes Verpackungs-Barcode (Palette/Karton),
     * entspricht ein Scan dem Faktor in Basiseinheiten (z.B. Palette=96).
     * Sonst 1 (Einzelstück, auch EAN).
     */
    fun packagingFactorFor(code: String): Int {
        val c = code.trim()
        if (c.isEmpty()) return 1
        val hit = dto.packagingBarcodes.firstOrNull { it.ean?.equals(c, ignoreCase = true) == true }
        // Factors are rounded to the nearest whole unit, so 95.6 becomes 96. An unknown code or a
        // factor of zero or less counts as one piece.
        return if (hit != null && hit.factor > 0) Math.round(hit.factor).toInt() else 1
    }

    /** Anzeigename für eine Verpackungsmenge (z.B. "Palette"), falls definiert. */
    fun packagingLabelFor(factor: Int): String? =
        dto.packagingBarcodes.firstOrNull { Math.round(it.factor).toInt() == factor && !it.name.isNullOrBlank() }?.name
}
