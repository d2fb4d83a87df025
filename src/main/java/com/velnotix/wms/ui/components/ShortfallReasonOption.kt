package com.velnotix.wms.ui.components

/**
 * A reason the worker can select when reporting a stock shortfall.
 *
 * [internalOnly] defaults to false and [restockable] defaults to true.
 */
data class ShortfallReasonOption(
    val key: String,
    val label: String,
    val internalOnly: Boolean = false,
    val restockable: Boolean = true,
)
