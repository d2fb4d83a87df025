package com.velnotix.wms.data

/**
 * Every field has a default, so MdeSettings() is a complete configuration.
 */
data class MdeSettings(
    val suppressSoftKeyboard: Boolean = true,
    /** MHD: Jahre in die Vergangenheit. */
    val mhdYearsPast: Int = 2,
    /** MHD: Jahre in die Zukunft. */
    val mhdYearsForward: Int = 10,
    val defaultStorageLocationCode: String = "",
    val capturePurchasePriceOnReceipt: Boolean = false,
)
