/*
 * Describes one printer entry; only id and printerName must be given, while other fields default
 * to null or false.
 */
package de.velnotix.shared.wawi

data class BISPrintPrinterDto(
    val id: String,
    val printerName: String,
    val printerType: String? = null,
    val connectionType: String? = null,
    val isOnline: Boolean = false,
    val isDefault: Boolean = false,
    val clientName: String? = null,
    val clientType: String? = null,
    val capabilities: Map<String, Any>? = null
)
