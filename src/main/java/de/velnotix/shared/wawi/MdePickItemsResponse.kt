/*
 * Carries a success flag with optional error text, list and order numbers, picking-mode settings
 * and the item list.
 */
package de.velnotix.shared.wawi

/**
 * Every field has a default, so an empty instance reads as failed with no items.
 */
data class MdePickItemsResponse(
    val success: Boolean = false,
    val error: String? = null,
    val pickListNumber: String? = null,
    val orderNumber: String? = null,
    val status: String? = null,
    val expirySelectionMode: String = "ask",
    val requireLocationScan: Boolean = false,
    val usesStorageLocations: Boolean = false,
    val confirmSingleExpiry: Boolean = false,
    val quantityPrefill: String = "full",
    val confirmScan: Boolean = true,
    val quantityEntry: Boolean = false,
    val items: List<MdePickItemDto> = emptyList(),
)
