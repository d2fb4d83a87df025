/*
 * Wraps the view model's quantity clear handler as a no-argument callback.
 */
package com.velnotix.wms.ui.adjustment

/**
 * Clear quantity.
 */
private class QuantityClearFunction(private val viewModel: StockAdjustmentMdeViewModel) : () -> Unit {
    override fun invoke() = viewModel.onQuantityClear()
}
