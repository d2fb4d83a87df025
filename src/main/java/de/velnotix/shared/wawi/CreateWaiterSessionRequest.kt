package de.velnotix.shared.wawi

// ── Session bootstrap ────────────────────────────────────────

data class CreateWaiterSessionRequest(
    val masterKind: String,
    val masterDeviceId: String,
    val label: String? = null
)
