/*
 * Forwards each call to the view model's scan submission as a no-argument callback.
 */
package com.velnotix.wms.ui.adjustment

/**
 * Submit scan entry.
 */
private class SubmitScanFunction(private val viewModel: StockAdjustmentMdeViewModel) : () -> Unit {
    override fun invoke() = viewModel.submitScan()
}
