/*
 * Adapts the view model's batch number handler into a plain (String) -> Unit callback.
 */
package com.velnotix.wms.ui.adjustment

private class BatchNumberChangeFunction(private val viewModel: StockAdjustmentMdeViewModel) : (String) -> Unit {
    override fun invoke(batchNumber: String) = viewModel.onBatchNumberChange(batchNumber)
}
