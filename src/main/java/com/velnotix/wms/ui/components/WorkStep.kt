package com.velnotix.wms.ui.components

/** A later step of the same item, shown as a preview behind the focus. */
data class WorkStep(
    val quantity: Int,
    val locationCode: String?,
)
