/*
 * Lists the barcode types that the ESC/POS encoder maps, each, to a GS k type byte.
 */
package de.velnotix.shared.printing

/** Gängige 1D-Barcode-Typen. */
enum class BarcodeKind {
    /**
     * On encoding, the data gets the "{B" prefix.
     */
    CODE128,
    CODE39,
    EAN13,
    EAN8,
}
