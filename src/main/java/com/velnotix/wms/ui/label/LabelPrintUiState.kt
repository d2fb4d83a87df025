/*
 * Snapshot of the label-print screen: printer transport and its settings, discovered devices,
 * copies, scanned barcode with looked-up article, and busy and message flags.
 */
package com.velnotix.wms.ui.label

import de.velnotix.shared.wawi.MdeArticleLookup

data class LabelPrintUiState(
    val transport: PrinterTransport = PrinterTransport.NETWORK,
    val printerHost: String = "",
    val printerPort: Int = 9100,
    val btMac: String = "",
    val btName: String = "",
    val usbVendorId: Int = 0,
    val usbProductId: Int = 0,
    val usbName: String = "",
    val bondedBtDevices: List<BtPrinterDevice> = emptyList(),
    val usbDevices: List<UsbPrinterDevice> = emptyList(),
    val copies: Int = 1,
    val scannedBarcode: String = "",
    val article: MdeArticleLookup? = null,
    val loading: Boolean = false,
    val printing: Boolean = false,
    val message: String? = null,
    val messageIsError: Boolean = false,
) {
    /**
     * Only the active transport's field counts, so USB with a host but a blank usbName is false;
     * USB checks the name, not the IDs.
     */
    val printerConfigured: Boolean
        get() = when (transport) {
            PrinterTransport.NETWORK -> printerHost.isNotBlank()
            PrinterTransport.BLUETOOTH -> btMac.isNotBlank()
            PrinterTransport.USB -> usbName.isNotBlank()
        }
}
