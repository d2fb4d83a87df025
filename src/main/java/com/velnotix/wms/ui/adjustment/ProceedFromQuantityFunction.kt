/*
 * Lets the quantity step's proceed action be passed around as a no-argument function.
 */
package com.velnotix.wms.ui.adjustment

/**
 * Proceed from quantity entry.
 */
private class ProceedFromQuantityFunction(private val viewModel: StockAdjustmentMdeViewModel) : () -> Unit {
    override fun invoke() = viewModel.proceedFromQuantity()
}
