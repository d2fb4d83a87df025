/*
 * Holds one voucher template record; every field except id and name has a default, so callers may
 * pass just those two.
 */
package de.velnotix.shared.wawi

/**
 * Equality, hashCode and copy use every constructor field, so templates that differ only in
 * updatedAt compare unequal.
 */
data class SyncVoucherTemplate(
    val id: String,
    val name: String,
    val description: String? = null,
    val value: Double = 0.0,
    val taxRate: Double = 19.0,
    val voucherType: String = "GENERAL",
    val purposeDescription: String? = null,
    val allowedCategoryIds: String? = null,
    val allowedProductIds: String? = null,
    val validityDays: Int = 365,
    val isOpenValue: Boolean = false,
    val isActive: Boolean = true,
    val backgroundColor: String? = null,
    val textColor: String? = null,
    val updatedAt: String? = null
)
