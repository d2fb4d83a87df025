package de.velnotix.shared.wawi

/**
 * MDE Response-Format für Artikel-Details.
 */
data class MdeArticleLookup(
    val articleId: String,
    val articleNumber: String? = null,
    val name: String? = null,
    val price: Double? = null,
    val ean: String? = null,
    val stock: Int? = null,
    val barcode: String? = null,
    /** Bei true: Produkt benötigt Mindesthaltbarkeitsdatum */
    val requiresExpiry: Boolean? = null,
    /** Bei true: Produkt benötigt Chargen-Nummer */
    val requiresBatch: Boolean? = null,
    /** Bei true: Produkt benötigt Seriennummer */
    val requiresSerial: Boolean? = null,
    val serialNumberType: String? = null,
    val eanNotRequired: Boolean? = null,
    val batches: List<MdeStockBatch>? = null,
    val serials: List<MdeStockSerial>? = null,
    val warehouseStock: Int? = null,
    val warehouseBatches: List<MdeWarehouseBatch>? = null,
    val warehouseLocations: List<MdeWarehouseLocation>? = null,
    val quantityPerUnit: Double? = null,
    val resolvedFromBom: MdeResolvedFromBom? = null,
) {
    /** Null-safe: liefert false, wenn requiresExpiry null oder false */
    val safeRequiresExpiry: Boolean get() = requiresExpiry == true

    /** Null-safe: liefert false, wenn requiresBatch null oder false */
    val safeRequiresBatch: Boolean get() = requiresBatch == true

    /** Null-safe: liefert false, wenn requiresSerial null oder false */
    val safeRequiresSerial: Boolean get() = requiresSerial == true

    /** Null-safe: liefert false, wenn eanNotRequired null oder false */
    val safeEanNotRequired: Boolean get() = eanNotRequired == true

    /** true, wenn ean null oder leer/blank ist */
    val hasNoEan: Boolean get() = ean.isNullOrBlank()

    /** Null-safe serialNumberType mit Fallback "serial" */
    val safeSerialNumberType: String get() = serialNumberType ?: "serial"

    /**
     * Null lists read as empty, so callers can loop over them without null checks. As a result, a
     * list the response left out and one it sent empty look the same here.
     */
    val safeBatches: List<MdeStockBatch> get() = batches ?: emptyList()
    val safeSerials: List<MdeStockSerial> get() = serials ?: emptyList()
    /**
     * The warehouse lists follow the same null-to-empty rule. They stay separate from batches and
     * serials above and are never merged with them here.
     */
    val safeWarehouseBatches: List<MdeWarehouseBatch> get() = warehouseBatches ?: emptyList()
    val safeWarehouseLocations: List<MdeWarehouseLocation> get() = warehouseLocations ?: emptyList()

    /**
     * Umrechnungsfaktor Artikel→Gebinde.
     * quantityPerUnit hat Vorrang; sonst der Faktor aus resolvedFromBom;
     * wenn beides fehlt, gilt Faktor 1.
     */
    val safePackagingFactor: Double
        get() = quantityPerUnit ?: resolvedFromBom?.quantityPerUnit ?: 1.0

    /** true, wenn der Artikel als Gebinde zählt: Faktor > 1 */
    val isGebinde: Boolean get() = safePackagingFactor > 1.0
}
