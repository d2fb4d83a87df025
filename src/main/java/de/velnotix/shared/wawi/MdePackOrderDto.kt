/*
 * Holds one pack order's summary as read-only values: identifiers, status, customer location,
 * shipping and carrier hints, counts, and optional matched and first items.
 */
package de.velnotix.shared.wawi

/**
 * Every parameter has a default, so Kotlin also generates a no-argument constructor; orderId
 * defaults to an empty string, counts to zero and requiresPickList to true.
 */
data class MdePackOrderDto(
    val orderId: String = "",
    val orderNumber: String? = null,
    val externalOrderNumber: String? = null,
    val status: String? = null,
    val customerName: String? = null,
    val customerCity: String? = null,
    val customerCountry: String? = null,
    val channel: String? = null,
    val shippingMethodName: String? = null,
    val carrierHint: String? = null,
    val carrierType: String? = null,
    val itemCount: Int = 0,
    val unitCount: Int = 0,
    val pickContainer: String? = null,
    val requiresPickList: Boolean = true,
    val draftPackageCount: Int = 0,
    val matchedItem: MdePackMatchedItemDto? = null,
    val firstItem: MdePackFirstItemDto? = null,
    val createdAt: String? = null
)
