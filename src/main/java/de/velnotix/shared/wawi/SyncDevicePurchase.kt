/*
 * Holds one device purchase as a flat record: device identifiers, purchase and sell prices,
 * cashier, and the seller's identity, address and contact details.
 */
package de.velnotix.shared.wawi

/**
 * Every property is nullable with a null default, so any subset may be set.
 */
data class SyncDevicePurchase(
    val deviceId: String? = null,
    val localId: Long? = null,
    val imei: String? = null,
    val deviceName: String? = null,
    val purchasePrice: Double? = null,
    val sellPrice: Double? = null,
    val purchasedAt: String? = null,
    val cashierName: String? = null,
    val sellerName: String? = null,
    val sellerBirthDate: String? = null,
    val sellerStreet: String? = null,
    val sellerHouseNumber: String? = null,
    val sellerPostalCode: String? = null,
    val sellerCity: String? = null,
    val sellerCountry: String? = null,
    val sellerIdNumber: String? = null,
    val sellerPhone: String? = null,
    val sellerEmail: String? = null
)
