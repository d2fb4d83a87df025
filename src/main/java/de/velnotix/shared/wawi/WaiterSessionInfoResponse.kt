package de.velnotix.shared.wawi

/** Waiter session summary together with its paired devices. */
data class WaiterSessionInfoResponse(
    val success: Boolean,
    val session: WaiterSessionSummary? = null,
    val devices: List<WaiterSessionDeviceInfo> = emptyList(),
    val error: String? = null,
)
