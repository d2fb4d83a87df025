/*
 * Turns the reason handler into an AdjustmentReason callback, and each call forwards the chosen
 * reason unchanged.
 */
package com.velnotix.wms.ui.adjustment

/**
 * Change adjustment reason.
 */
private class ReasonChangeFunction(private val viewModel: StockAdjustmentMdeViewModel) : (AdjustmentReason) -> Unit {
    override fun invoke(reason: AdjustmentReason) = viewModel.onReasonChange(reason)
}
