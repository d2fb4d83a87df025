package com.velnotix.wms.ui.receipt

/**
 * Eine im Wareneingang erfasste Position.
 *
 * [articleName]/[articleNumber] sind optional (null = keine Artikelstamm-Infos bekannt).
 *
 * Die Trace-Felder [bestBefore], [batchNumber] und [serialNumbers] sind nur fuer
 * tracking-pflichtige Artikel ([requiresExpiry]/[requiresBatch]/[requiresSerial])
 * relevant und bleiben sonst null/leer.
 */
data class ReceiptLine(
    val barcode: String,
    val quantity: Int,
    val packagingFactor: Int = 1,
    val articleName: String? = null,
    val articleNumber: String? = null,
    val requiresExpiry: Boolean = false,
    val requiresBatch: Boolean = false,
    val requiresSerial: Boolean = false,
    /** Art der Seriennummer, Standard "serial". */
    val serialNumberType: String = "serial",
    /** Nur wenn [requiresExpiry] gesetzt ist. null/leer = noch nicht erfasst → [trackingOk] ist false. */
    val bestBefore: String? = null,
    /** Nur wenn [requiresBatch] gesetzt ist. null/leer = noch nicht erfasst → [trackingOk] ist false. */
    val batchNumber: String? = null,
    /** Lagerplatz dieser Position. */
    val storageLocationCode: String? = null,
    /** Erfasste Seriennummern; bei [requiresSerial] muss ihre Anzahl genau [quantity] entsprechen. */
    val serialNumbers: List<String> = emptyList(),
    val purchasePriceInput: String? = null,
    /** true = [purchasePriceInput] ist ein Bruttopreis. Default false = Netto. */
    val purchasePriceIsGross: Boolean = false,
) {
    /**
     * Depends only on the flags, not on whether the fields are filled; completeness is checked by
     * trackingOk.
     */
    val needsTracking: Boolean get() = requiresExpiry || requiresBatch || requiresSerial

    /**
     * Each check applies only when its flag is set, so a line with no flags is always ok. Serials
     * must match quantity exactly: quantity 3 with 2 or 4 serials fails, and quantity 0 passes
     * only with an empty list.
     */
    val trackingOk: Boolean
        get() = (!requiresExpiry || !bestBefore.isNullOrBlank()) &&
            (!requiresBatch || !batchNumber.isNullOrBlank()) &&
            // Seriennummern: genau eine pro Einheit.
            (!requiresSerial || serialNumbers.size == quantity)
}
