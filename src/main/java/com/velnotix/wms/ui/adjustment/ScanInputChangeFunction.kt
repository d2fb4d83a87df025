/*
 * Passes every scan input text change directly to the view model as a (String) -> Unit.
 */
package com.velnotix.wms.ui.adjustment

/**
 * Change scan input text.
 */
private class ScanInputChangeFunction(private val viewModel: StockAdjustmentMdeViewModel) : (String) -> Unit {
    override fun invoke(text: String) = viewModel.onScanInputChange(text)
}
