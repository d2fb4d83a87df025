/*
 * Holds one customer record as an immutable value. Only id must be given, and the data class
 * supplies equality, hashing and copy() over every property.
 */
package de.velnotix.shared.wawi

/**
 * Omitted arguments fall back to country "DE", 14 payment-term days, a discount of 0.0, and false
 * for isVip and isB2B.
 */
data class SyncCustomer(
    val id: String,
    val customerNumber: String? = null,
    val firstName: String? = null,
    val lastName: String? = null,
    val company: String? = null,
    val email: String? = null,
    val phone: String? = null,
    val street: String? = null,
    val houseNumber: String? = null,
    val postalCode: String? = null,
    val city: String? = null,
    val country: String? = "DE",
    val vatId: String? = null,
    val isVip: Boolean = false,
    val discountPercent: Double = 0.0,
    val customerGroupKey: String? = null,
    val customerGroupName: String? = null,
    val isB2B: Boolean = false,
    val defaultPaymentMethod: String? = null,
    val defaultPaymentMethodPosName: String? = null,
    val paymentTermsDays: Int = 14,
    val updatedAt: String? = null,
)
