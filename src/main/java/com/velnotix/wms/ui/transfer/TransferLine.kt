package com.velnotix.wms.ui.transfer

/** 调拨单的一行：条码 + 数量。 */
data class TransferLine(val barcode: String, val quantity: Int)
