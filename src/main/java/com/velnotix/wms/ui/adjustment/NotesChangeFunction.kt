/*
 * Exposes the notes handler as a string callback that passes each text straight through.
 */
package com.velnotix.wms.ui.adjustment

/**
 * Change notes text.
 */
private class NotesChangeFunction(private val viewModel: StockAdjustmentMdeViewModel) : (String) -> Unit {
    override fun invoke(notes: String) = viewModel.onNotesChange(notes)
}
