/*
 * Three printer connection kinds; LabelPrintUiState.printerConfigured checks one field per value.
 */
package com.velnotix.wms.ui.label

enum class PrinterTransport { NETWORK, BLUETOOTH, USB }
