/*
 * Forwards each call to the view model's quantity backspace handler and adds no logic.
 */
package com.velnotix.wms.ui.adjustment

/**
 * Backspace on quantity.
 */
private class QuantityBackspaceFunction(private val viewModel: StockAdjustmentMdeViewModel) : () -> Unit {
    override fun invoke() = viewModel.onQuantityBackspace()
}
