/*
 * Describes one item to pick: its identity, where it is stored, how many are required and picked,
 * which batch, serial or expiry tracking applies, and any recorded shortfall, lot allocations,
 * serial numbers, containers and plan steps. Every field defaults to an empty string, null, zero,
 * false or an empty list, so the class can be built with no arguments.
 */
package de.velnotix.shared.wawi

data class MdePickItemDto(
    val itemId: String = "",
    val articleId: String? = null,
    val sku: String? = null,
    val name: String? = null,
    val ean: String? = null,
    val storageLocation: String? = null,
    val storageLocations: List<String> = emptyList(),
    val imageUrl: String? = null,
    val quantityRequired: Int = 0,
    val quantityPicked: Int = 0,
    val trackBatch: Boolean = false,
    val trackSerial: Boolean = false,
    val requiresExpiry: Boolean = false,
    val packagingBarcodes: List<MdePackagingBarcode> = emptyList(),
    val shortfallQuantity: Int = 0,
    val shortfallReason: String? = null,
    val lotAllocations: List<MdePickLotAllocation> = emptyList(),
    val serialNumbers: List<String> = emptyList(),
    val pickContainers: List<String> = emptyList(),
    val expiryLots: List<MdeExpiryLotDto> = emptyList(),
    val pickPlan: List<MdePickStepDto> = emptyList(),
)
