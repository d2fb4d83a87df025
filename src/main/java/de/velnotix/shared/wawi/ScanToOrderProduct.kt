/*
 * Immutable record for one product, with price, tax rate, category, optional image and deposit
 * fields, and linked modifier groups.
 */
package de.velnotix.shared.wawi

/**
 * Optional fields default to null; sortOrder defaults to 0.
 */
data class ScanToOrderProduct(
    val id: Long,
    val name: String,
    val description: String? = null,
    val price: Double,
    val taxRate: Double,
    val categoryId: Long,
    val imageHash: String? = null,
    val imageUrl: String? = null,
    val isDivisible: Boolean = false,
    val depositType: String? = null,
    val depositAmount: Double? = null,
    val sortOrder: Int = 0,
    val modifierGroupIds: List<Long> = emptyList()
)
