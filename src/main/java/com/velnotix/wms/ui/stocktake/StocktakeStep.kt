package com.velnotix.wms.ui.stocktake

/** Die Inventur-Schritte. */
enum class StocktakeStep {
    /** Sitzung auswählen. */
    SELECT,

    /** Zählung durchführen. */
    COUNT,

    /** Abgeschlossen (Endzustand). */
    COMPLETED
}
