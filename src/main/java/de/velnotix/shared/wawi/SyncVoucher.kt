/*
 * Carries one voucher as an immutable value; only id and voucherCode must be given.
 */
package de.velnotix.shared.wawi

/**
 * Unset, type is GENERAL, status ACTIVE, taxRate 19.0, maxUsageCount 1, currentUsageCount 0, and
 * partial redemption is allowed.
 */
data class SyncVoucher(
    val id: String,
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
