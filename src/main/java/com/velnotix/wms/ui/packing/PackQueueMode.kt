package com.velnotix.wms.ui.packing

/** The packing queue's backend lane modes. */
enum class PackQueueMode(val apiValue: String, val label: String) {
    /**
     * apiValue is the value sent to the backend; label is the on-screen text.
     */
    PICKED("picked", "Kommissioniert"),
    OPEN("open", "Alle offenen"),
    INTERRUPTED("interrupted", "Unterbrochen"),
    ALL("all", "Alle");
}
