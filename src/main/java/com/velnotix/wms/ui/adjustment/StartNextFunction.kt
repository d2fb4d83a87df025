/*
 * Wraps the view model's start next action as a no-argument callback.
 */
package com.velnotix.wms.ui.adjustment

/**
 * Start the next adjustment.
 */
private class StartNextFunction(private val viewModel: StockAdjustmentMdeViewModel) : () -> Unit {
    override fun invoke() = viewModel.startNext()
}
