package de.velnotix.shared.wawi

/**
 * Pfand-Vorlage.
 */
data class SyncDepositPreset(
    val name: String,
    val amount: Double,
    val taxRate: Double = 19.0,
    val depositType: String = "EINWEG",
    val sku: String? = null,
    val sortOrder: Int = 0
)
