/*
 * Holds one article's lookup data with every section nullable, and exposes derived getters that
 * turn missing lists into empty ones and missing permissions into false, so callers can iterate
 * and check rights without null handling.
 */
package de.velnotix.shared.wawi

/**
 * Only articleId is required; a partial payload leaves the other sections null.
 */
data class MdeArticleInfo(
    val articleId: String,
    val scannedBarcode: String? = null,
    val scannedPackagingBarcode: String? = null,
    val identity: MdeArticleIdentity? = null,
    val eans: List<MdeArticleEan>? = null,
    val images: List<MdeArticleImage>? = null,
    val prices: MdeArticlePrices? = null,
    val customerGroupPrices: List<MdeCustomerGroupPrice>? = null,
    val tierPrices: List<MdeTierPrice>? = null,
    val packagingUnits: List<MdePackagingUnitInfo>? = null,
    val stock: MdeArticleStock? = null,
    val locations: List<MdeArticleLocation>? = null,
    val expiry: List<MdeArticleExpiry>? = null,
    val lastSale: MdeLastSale? = null,
    val lastReceipt: MdeLastReceipt? = null,
    val permissions: MdeArticlePermissions? = null
) {
    val safeImages: List<MdeArticleImage>
        get() = images ?: emptyList()

    val safeEans: List<MdeArticleEan>
        get() = eans ?: emptyList()

    /**
     * Keeps only entries whose isPrimary is false, so a null eans list yields an empty result
     * rather than null.
     */
    val additionalEans: List<MdeArticleEan>
        get() = safeEans.filter { !it.isPrimary }

    val safeCustomerGroupPrices: List<MdeCustomerGroupPrice>
        get() = customerGroupPrices ?: emptyList()

    val safeTierPrices: List<MdeTierPrice>
        get() = tierPrices ?: emptyList()

    val safePackagingUnits: List<MdePackagingUnitInfo>
        get() = packagingUnits ?: emptyList()

    val safeLocations: List<MdeArticleLocation>
        get() = locations ?: emptyList()

    val safeExpiry: List<MdeArticleExpiry>
        get() = expiry ?: emptyList()

    /**
     * Comparing with true makes a null permissions object or a null flag count as not allowed.
     */
    val canEditEan: Boolean
        get() = permissions?.canEditEan == true

    val canEditImages: Boolean
        get() = permissions?.canEditImages == true
}
