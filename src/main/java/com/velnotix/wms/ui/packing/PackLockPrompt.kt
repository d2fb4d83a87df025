package com.velnotix.wms.ui.packing

/** A foreign open-package lock: force-takeover needs explicit confirmation. */
data class PackLockPrompt(
    /** The order whose package this prompt guards. */
    val orderId: String = "",
    val deviceName: String,
    val minutes: Int?,
)
