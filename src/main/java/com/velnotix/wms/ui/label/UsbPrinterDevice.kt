/*
 * Value type for a USB printer entry, listed in LabelPrintUiState.usbDevices.
 */
package com.velnotix.wms.ui.label

data class UsbPrinterDevice(
    val name: String,
    val vendorId: Int,
    val productId: Int,
)
