package com.velnotix.wms.ui.stocktake

/** Erfassungs-Schritt. */
enum class CountStep {
    /** Zone/Lagerplatz-Code scannen. */
    LOCATION,

    /** Artikel-Scan oder manuelle Eingabe. */
    ARTICLE,

    /** Menge eingeben. */
    QUANTITY,

    /** Charge-Scan. */
    BATCH,

    /** Verfall-Eingabe. */
    EXPIRY,

    /** Weitere Charge erfassen? */
    BATCH_MORE,

    /** Serial-Scan. */
    SERIAL,

    /** Zweiter Zählgang. */
    SECOND_COUNT
}
