/*
 * One item's shortfall in a partial pack, with quantities as doubles.
 */
package com.velnotix.wms.ui.packing

data class PartialMissingItem(
    val sku: String,
    val name: String,
    val ordered: Double,
    val alreadyShipped: Double,
    val packed: Double,
    val missing: Double,
)
