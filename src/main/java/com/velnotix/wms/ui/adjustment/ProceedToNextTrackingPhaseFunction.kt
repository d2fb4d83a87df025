package com.velnotix.wms.ui.adjustment

/**
 * Proceed to next tracking phase.
 */
private class ProceedToNextTrackingPhaseFunction(private val viewModel: StockAdjustmentMdeViewModel) : () -> Unit {
    /**
     * Takes no argument, so the view model alone decides which phase comes next.
     */
    override fun invoke() = viewModel.proceedToNextTrackingPhase()
}
