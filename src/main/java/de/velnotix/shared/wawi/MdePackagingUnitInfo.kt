package de.velnotix.shared.wawi

/**
 * A packaging unit of an article. Only [id] is required; all other
 * metadata is optional and defaults to `null`.
 */
data class MdePackagingUnitInfo(
    val id: String,
    val name: String? = null,
    val shortName: String? = null,
    val quantityPerUnit: Double? = null,
    val ean: String? = null,
    val sellingPrice: Double? = null,
    val sellingPriceB2B: Double? = null,
    val specialPrice: Double? = null,
    val specialPriceActive: Boolean? = null,
    val source: String? = null,
    val isBaseUnit: Boolean? = null,
    val eanSyncStatus: String? = null
)
