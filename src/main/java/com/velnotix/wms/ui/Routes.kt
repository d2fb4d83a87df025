/*
 * Collects the route keys as compile-time string constants, so that callers share one spelling
 * instead of repeating string literals.
 */
package com.velnotix.wms.ui

object Routes {
    const val STARTUP = "startup"
    const val SETTINGS = "settings"
    const val PAIRING = "pairing"
    const val LOGIN = "login"
    const val LANDING = "landing"
    const val PICKING = "picking"
    /**
     * The key is "packing", not "pack", so the constant's name and its value differ; any stored or
     * compared raw string has to use "packing".
     */
    const val PACK = "packing"
    const val RECEIPT = "receipt"
    const val TRANSFER = "transfer"
    const val SUPPLIER_ORDER = "supplier_order"
    const val STOCKTAKE = "stocktake"
    const val ARTICLE_INFO = "article_info"
    const val LABEL_PRINT = "label_print"
    const val WAVE = "wave"
    const val RETURN_ACCEPTANCE = "return_acceptance"
    const val ADJUSTMENT_MINUS = "adjustment_minus"
    const val ADJUSTMENT_PLUS = "adjustment_plus"
}
