/*
 * Pairs each booking reason with a lowercase wire key and a separate German label, so the shown
 * text can change without touching the key.
 */
package com.velnotix.wms.ui.adjustment

/** Grund der Buchung. */
enum class AdjustmentReason(val wire: String, val label: String) {
    CORRECTION("correction", "Korrektur"),
    DAMAGE("damage", "Beschädigung/Bruch"),
    THEFT("theft", "Diebstahl/Schwund"),
    EXPIRED("expired", "Abgelaufen (MHD)"),
    RETURN("return", "Interne Retoure"),
    /**
     * The key stays "found" even though the label describes a stocktake difference.
     */
    FOUND("found", "Inventurdifferenz (gefunden)"),
    SAMPLE("sample", "Muster/Probe"),
    GIFT("gift", "Geschenk/Spende"),
    INITIAL("initial", "Anfangsbestand"),
    OTHER("other", "Sonstiges"),
}
