/*
 * Carries one voucher record as immutable data with value-based equals, hashCode and copy; only
 * localId and voucherCode have no defaults.
 */
package de.velnotix.shared.wawi

/**
 * No field is validated: dates stay free strings, and nothing ties remainingValue to value or
 * currentUsageCount to maxUsageCount.
 */
data class SyncPushVoucher(
    val localId: String, // Local Ref ID
    val voucherCode: String,
    val templateId: String? = null,
    val type: String = "GENERAL",
    val value: Double = 0.0,
    val remainingValue: Double = 0.0,
    val taxRate: Double = 19.0,
    val status: String = "ACTIVE",
    val issuedDate: String? = null,
    val expirationDate: String? = null,
    val customerId: String? = null,
    val title: String? = null,
    val description: String? = null,
    val isPartialRedemptionAllowed: Boolean = true,
    val maxUsageCount: Int = 1,
    val currentUsageCount: Int = 0,
    val updatedAt: String? = null
)
