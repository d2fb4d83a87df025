package com.velnotix.wms.ui.adjustment

/** Bestand erhöhen (+) oder verringern (−). */
enum class AdjustmentDirection(val wire: String, val sign: String) {
    /**
     * DECREASE's sign is the Unicode minus (U+2212), not an ASCII hyphen.
     */
    INCREASE("plus", "+"),
    DECREASE("minus", "−"),
}
