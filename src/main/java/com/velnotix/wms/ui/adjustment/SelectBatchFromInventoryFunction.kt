/*
 * Forwards a batch id to the view model's inventory batch selection as an (Int) -> Unit.
 */
package com.velnotix.wms.ui.adjustment

/**
 * Select existing batch from inventory.
 */
private class SelectBatchFromInventoryFunction(private val viewModel: StockAdjustmentMdeViewModel) : (Int) -> Unit {
    override fun invoke(batchId: Int) = viewModel.selectBatchFromInventory(batchId)
}
