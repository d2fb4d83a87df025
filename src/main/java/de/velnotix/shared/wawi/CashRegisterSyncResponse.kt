package de.velnotix.shared.wawi

/** Antwort auf einen Kassen-Sync */
data class CashRegisterSyncResponse(
    val success: Boolean,
    val id: String? = null,
    val error: String? = null
)
