/*
 * Holds the transfer screen state and derives item totals and booking eligibility from it.
 */
package com.velnotix.wms.ui.transfer

/**
 * 调拨单状态：调出仓 + 调入仓 + 明细行 + 提示消息 + 提交中标记 +
 * 最近一次调拨的单号 lastTransferId。
 */
data class TransferUiState(
    val fromWarehouse: String = "",
    val toWarehouse: String = "",
    val lines: List<TransferLine> = emptyList(),
    val lastMessage: String? = null,
    val booking: Boolean = false,
    val lastTransferId: String? = null,
) {
    /**
     * Sums every line's quantity, so lines of 2 and 3 give 5.
     */
    val totalItems: Int get() = lines.sumOf { it.quantity }
    /**
     * Counts lines, so a repeated barcode counts twice.
     */
    val distinctItems: Int get() = lines.size

    /** 未在提交中、有明细、两仓均已填写且去空白后不相同时才可提交。 */
    val canBook: Boolean
        get() = !booking && lines.isNotEmpty() && fromWarehouse.isNotBlank() &&
            toWarehouse.isNotBlank() && fromWarehouse.trim() != toWarehouse.trim()
}
