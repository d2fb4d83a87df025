package com.velnotix.wms.ui.label

/**
 * Datová třída pro zobrazení BT zařízení v UI dropdown / listu.
 */
data class BtPrinterDevice(
    /** Zobrazovaný název. */
    val name: String,
    /** Fyzická MAC adresa zařízení — jednoznačný identifikátor. */
    val mac: String,
)
