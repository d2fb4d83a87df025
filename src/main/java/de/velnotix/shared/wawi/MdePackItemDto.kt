package de.velnotix.shared.wawi

/**
 * Every field has a default, so absent values read as null, 0, false or an empty list.
 * availableStock and shortfallQuantity default to null rather than 0, which keeps "not given"
 * distinct from an actual zero.
 */
data class MdePackItemDto(
    val articleId: String? = null,
    val sku: String? = null,
    val name: String? = null,
    val ean: String? = null,
    val quantity: Int = 0,
    val quantityPicked: Int = 0,
    val availableStock: Int? = null,
    val shortfallQuantity: Int? = null,
    val shortfallReason: String? = null,
    val shortfallReasonLabel: String? = null,
    val storageLocation: String? = null,
    val storageLocations: List<String> = emptyList(),
    val imageUrl: String? = null,
    val pickPlan: List<MdePickStepDto> = emptyList(),
    /** Per-unit weight in KG. */
    val unitWeightKg: Double = 0.0,
    /** Transport container this line is booked onto. */
    val pickContainer: String? = null,
    /** Location this line was picked from. */
    val pickedFromLocation: String? = null,
    /** Whether the article is tracked by batch. */
    val trackBatch: Boolean = false,
    /** Whether the article is tracked by serial number. */
    val trackSerial: Boolean = false,
    /** Whether the picked lot's expiry date is required. */
    val requiresExpiry: Boolean = false,
    /** Packaging barcodes for the line's article. */
    val packagingBarcodes: List<MdePackPackagingBarcodeDto> = emptyList(),
    /** Expiry lots of the picked article. */
    val expiryLots: List<MdeExpiryLotDto> = emptyList(),
)
