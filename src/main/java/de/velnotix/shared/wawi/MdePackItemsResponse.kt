/*
 * Holds one pack-items result as an immutable data class: a success flag with optional error text,
 * order and shipping header fields, lists of shipping methods, packaging, photo slots, items,
 * non-collectable groups and draft packages, plus option flags and mode strings.
 */
package de.velnotix.shared.wawi

/**
 * Every property has a default, so an instance can be built from any subset of named arguments; a
 * bare instance has success false, a null error, empty lists and map, confirmScan true, photoMode
 * "off", photoMax 10, quantityPrefill "full" and expirySelectionMode "ask".
 */
data class MdePackItemsResponse(
    val success: Boolean = false,
    val error: String? = null,
    val orderNumber: String? = null,
    val status: String? = null,
    val channel: String? = null,
    val shippingMethodName: String? = null,
    val shippingMethodId: String? = null,
    val shippingMethods: List<MdePackShippingMethodDto> = emptyList(),
    val packagingOptions: List<MdePackPackagingOptionDto> = emptyList(),
    val packagingLabels: Map<String, String> = emptyMap(),
    val carrierHint: String? = null,
    val carrierType: String? = null,
    val suggestedShipMode: String? = null,
    val allowPartialShipment: Boolean = false,
    val allowManualQuantity: Boolean = false,
    val requireLocationScan: Boolean = false,
    val usesStorageLocations: Boolean = false,
    val confirmSingleExpiry: Boolean = false,
    val photoMode: String = "off",
    val photoSlots: List<MdePackPhotoSlotDto> = emptyList(),
    val photoAllowExtra: Boolean = false,
    val photoMax: Int = 10,
    val quantityEntry: Boolean = false,
    val quantityPrefill: String = "full",
    val confirmScan: Boolean = true,
    val guidedPacking: Boolean = false,
    val directPacking: Boolean = false,
    val expirySelectionMode: String = "ask",
    val expectedWeightKg: Double = 0.0,
    val recipient: MdePackRecipient? = null,
    val items: List<MdePackItemDto> = emptyList(),
    val nonCollectable: List<MdePackNonCollectableGroupDto> = emptyList(),
    val crates: MdePackCratesDto? = null,
    val draftPackages: List<MdePackDraftPackageDto> = emptyList(),
)
