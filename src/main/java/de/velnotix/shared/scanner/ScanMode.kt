package de.velnotix.shared.scanner

/**
 * different scanning modes available
 */
enum class ScanMode {
    /**
     * single scan
     */
    SINGLE,

    /**
     * continuous scanning
     */
    CONTINUOUS,

    /**
     * inventory mode
     */
    INVENTORY
}
