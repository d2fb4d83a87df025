package com.velnotix.wms.ui.adjustment

/**
 * Remove a serial from the captured list.
 */
private class RemoveSerialFunction(private val viewModel: StockAdjustmentMdeViewModel) : (String) -> Unit {
    /**
     * Removal is keyed by the serial string, passed exactly as received.
     */
    override fun invoke(serial: String) = viewModel.removeSerial(serial)
}
