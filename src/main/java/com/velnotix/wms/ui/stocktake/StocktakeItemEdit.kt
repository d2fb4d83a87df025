package com.velnotix.wms.ui.stocktake

import de.velnotix.shared.wawi.MdePackagingBarcode

/** Inventurposition als bearbeitbarer Bildschirmzustand. */
data class StocktakeItemEdit(
    val itemId: String,
    val articleSku: String,
    val articleName: String,
    val ean: String?,
    val countBasis: String,
    val storageLocationCode: String?,
    val zone: String?,
    val expectedQuantity: Int,
    val countedQuantity: Int?,
    val trackBatch: Boolean,
    val trackSerial: Boolean,
    val requiresExpiry: Boolean,
    val batchNumber: String?,
    val expiryDate: String?,
    val serialNumbers: List<String>,
    /** Gezählte Chargen der Position. */
    val countedBatches: List<CountedBatch> = emptyList(),
    /** Menge der zweiten Zählung. */
    val secondCountQuantity: Int? = null,
    val dirty: Boolean = false,
    /**
     * Gebindebarcodes der Position; werden zusätzlich zu [articleSku]/[ean] beim Erkennen
     * eines gescannten Codes geprüft.
     */
    val packagingBarcodes: List<MdePackagingBarcode> = emptyList()
) {
    /**
     * Zero is a valid count; only null means not yet counted.
     */
    val counted: Boolean
        get() = countedQuantity != null

    /** True, wenn ein echter Lagerplatz gesetzt ist (`DEFAULT` zählt nicht). */
    val hasRealLocation: Boolean
        get() = !storageLocationCode.isNullOrBlank() && !storageLocationCode.equals("DEFAULT", ignoreCase = true)

    /**
     * True, wenn [code] auf diesen Inventurartikel zeigt — über Artikelnummer, EAN oder
     * einen Gebindebarcode der Position.
     */
    fun matches(code: String): Boolean {
        // Trimmed so surrounding scanner whitespace still matches; blank input never matches.
        val c = code.trim()
        if (c.isEmpty()) return false
        if (articleSku.isNotBlank() && articleSku.equals(c, ignoreCase = true)) return true
        if (!ean.isNullOrBlank() && ean.equals(c, ignoreCase = true)) return true
        // Packaging EANs are checked last; all three comparisons ignore case.
        return packagingBarcodes.any { !it.ean.isNullOrBlank() && it.ean.equals(c, ignoreCase = true) }
    }

    /** Faktor des zu [code] passenden Gebindebarcodes, sonst 1.0. */
    fun packagingFactorFor(code: String): Double {
        val c = code.trim()
        if (c.isEmpty()) return 1.0
        // If several packaging barcodes share this EAN, the first one wins.
        val match = packagingBarcodes.firstOrNull {
            !it.ean.isNullOrBlank() && it.ean.equals(c, ignoreCase = true)
        }
        // A missing, zero or negative factor falls back to 1.0, so a quantity is never scaled to
        // zero or below.
        return match?.factor?.takeIf { it > 0.0 } ?: 1.0
    }
}
