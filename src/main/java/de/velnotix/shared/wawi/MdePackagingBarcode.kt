/*
 * Holds a packaging barcode with an optional EAN and name, plus a factor that defaults to 1.0.
 */
package de.velnotix.shared.wawi

data class MdePackagingBarcode(
    val ean: String? = null,
    val factor: Double = 1.0,
    val name: String? = null
)
