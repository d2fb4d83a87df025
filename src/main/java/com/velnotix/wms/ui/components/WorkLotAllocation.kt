package com.velnotix.wms.ui.components

/** One planned lot allocation within a work step. */
data class WorkLotAllocation(
    val quantity: Int,
    val batchNumber: String?,
    val expiryDate: String?,
)
