package de.velnotix.shared.wawi

// ── SPOS provisioning ──

data class WaWiSposConfigResponse(
    val success: Boolean,
    val config: WaWiSposConfig? = null,
    val message: String? = null
)
