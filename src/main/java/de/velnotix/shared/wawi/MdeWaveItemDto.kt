/*
 * Describes one article line of a wave: identifiers, quantities, tracking flags, storage
 * locations, packaging barcodes, pick steps and allocations.
 */
package de.velnotix.shared.wawi

/**
 * quantityOpen is stored as given, not computed from required minus picked; lists default to
 * empty, never null.
 */
data class MdeWaveItemDto(
    val articleId: String? = null,
    val sku: String? = null,
    val name: String? = null,
    val ean: String? = null,
    val quantityRequired: Int = 0,
    val quantityPicked: Int = 0,
    val quantityOpen: Int = 0,
    val trackBatch: Boolean = false,
    val trackSerial: Boolean = false,
    val requiresExpiry: Boolean = false,
    val locationCode: String? = null,
    val storageLocations: List<String> = emptyList(),
    val packagingBarcodes: List<MdePackagingBarcode> = emptyList(),
    val pickPlan: List<MdePickStepDto> = emptyList(),
    val allocations: List<MdeWaveAllocationDto> = emptyList(),
)
