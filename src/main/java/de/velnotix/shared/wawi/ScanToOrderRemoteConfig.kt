package de.velnotix.shared.wawi

/**
 * Remote restaurant config.
 */
data class ScanToOrderRemoteConfig(
    val restaurantCode: String = "",
    val restaurantName: String = "",
    val isEnabled: Boolean = false,
    val menuOnly: Boolean = false,
    val tableOrdering: Boolean = true,
    val pickupOrdering: Boolean = true,
    val deliveryOrdering: Boolean = true
)
