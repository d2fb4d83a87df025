package com.velnotix.wms.ui.stocktake

/** Schritte der freien Erfassung. */
enum class FreeStep {
    /**
     * Declaration order fixes ordinal and compareTo; reordering entries changes both.
     */
    ENTRY,
    ARTICLE,
    LOCATION_LIST,
    COUNT
}
