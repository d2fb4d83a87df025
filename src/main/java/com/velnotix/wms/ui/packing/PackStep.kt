package com.velnotix.wms.ui.packing

/**
 * Steps of the packing screen; unlike PackQueueMode, entries carry no API value.
 */
enum class PackStep {
    SELECT,

    /** Draft check + open package + scan packing. */
    PACKING,

    /** Packed packages list + remaining missing work. */
    PACKAGES,

    /** Shipping method, weight, parcel shape, labels. */
    PACKAGING,

    SUBMITTING,
    DONE,
}
