/*
 * Pairs a barcode string with a factor that defaults to 1 and an optional name.
 */
package de.velnotix.shared.wawi

data class MdePackPackagingBarcodeDto(
    val code: String = "",
    val factor: Int = 1,
    val name: String? = null
)
