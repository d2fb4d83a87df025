package com.velnotix.wms.ui.adjustment

/**
 * Called when a serial is scanned.
 */
private class SerialScannedFunction(private val viewModel: StockAdjustmentMdeViewModel) : (String) -> Unit {
    /**
     * The block body discards the call's result, so the view model method may return any type.
     */
    override fun invoke(serialNumber: String) {
        viewModel.onSerialScanned(serialNumber)
    }
}
