/*
 * Immutable screen state for the supplier order flow: step, identifier input, loading flags, open
 * orders, loaded detail with editable lines and result messages; derived getters pick out bookable
 * lines.
 */
package com.velnotix.wms.ui.purchaseorder

import de.velnotix.shared.wawi.SupplierOrderDetailDto
import de.velnotix.shared.wawi.SupplierOrderSummaryDto

data class SupplierOrderUiState(
    val step: SupplierOrderStep = SupplierOrderStep.IDENTIFY,
    val identifierInput: String = "",
    val searching: Boolean = false,
    val loadingList: Boolean = false,
    val openOrders: List<SupplierOrderSummaryDto> = emptyList(),
    val detail: SupplierOrderDetailDto? = null,
    val lines: List<SupplierOrderLineEdit> = emptyList(),
    val deliveryNoteNumber: String = "",
    val booking: Boolean = false,
    val errorMessage: String? = null,
    val infoMessage: String? = null,
    val pendingTrackingItemId: String? = null,
    val lastResultSuccess: Boolean? = null,
    val lastResultMessage: String? = null
) {
    /**
     * Only mapped lines with a positive capture quantity count; zero or negative quantities are
     * skipped.
     */
    val bookableLines: List<SupplierOrderLineEdit> get() = lines.filter { it.mapped && it.captureQuantity > 0 }

    val hasBookable: Boolean get() = bookableLines.isNotEmpty()

    /**
     * Also true when nothing is bookable, since all on an empty list is true; pair it with
     * hasBookable.
     */
    val allTrackingOk: Boolean get() = bookableLines.all { it.trackingOk }
}
