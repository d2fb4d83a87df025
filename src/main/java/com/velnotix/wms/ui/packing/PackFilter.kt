package com.velnotix.wms.ui.packing

/**
 * The packing queue filter: a base mode, optionally narrowed by shipping
 * method ids, carrier type or channel.
 */
data class PackFilter(
    val mode: PackQueueMode = PackQueueMode.PICKED,
    val shippingMethodIds: Set<String> = emptySet(),
    val carrierType: String? = null,
    val channel: String? = null,
) {
    /**
     * True once any narrowing beyond the base mode is set; the mode alone never counts.
     */
    val isNarrowed: Boolean
        get() = shippingMethodIds.isNotEmpty() || carrierType != null || channel != null
}
