/*
 * Defines the string keys of the article info sections, their default order, their German labels
 * and the one section that cannot be turned off. DEFAULT_ORDER and LABELS each cover all twelve
 * keys, so a new section must be added to both. REQUIRED reuses IDENTITY's value rather than a
 * separate string.
 */
package com.velnotix.wms.ui.articleinfo

object ArticleInfoSections {
    const val IDENTITY = "identity"
    const val EANS = "eans"
    const val STOCK = "stock"
    const val LOCATIONS = "locations"
    const val EXPIRY = "expiry"
    const val PRICES = "prices"
    /**
     * Keys of multi-word sections are camelCase, unlike the snake_case route keys, and must match
     * exactly wherever a key list is stored.
     */
    const val CUSTOMER_GROUP_PRICES = "customerGroupPrices"
    const val TIER_PRICES = "tierPrices"
    /**
     * IMAGES is declared ninth but comes first in DEFAULT_ORDER, so declaration order says nothing
     * about display order.
     */
    const val IMAGES = "images"
    const val PACKAGING_UNITS = "packagingUnits"
    const val LAST_SALE = "lastSale"
    const val LAST_RECEIPT = "lastReceipt"

    /** Standard-Reihenfolge der Sektionen. */
    val DEFAULT_ORDER = listOf(
        IMAGES, IDENTITY, EANS, STOCK, LOCATIONS, EXPIRY, PRICES,
        CUSTOMER_GROUP_PRICES, TIER_PRICES, PACKAGING_UNITS, LAST_SALE, LAST_RECEIPT
    )

    /** Nutzersichtbare Bezeichnungen für die Settings-Seite. */
    val LABELS = mapOf(
        IMAGES to "Fotos",
        IDENTITY to "Artikel & Nummern",
        EANS to "Weitere EANs",
        STOCK to "Bestand",
        LOCATIONS to "Lagerplätze",
        EXPIRY to "MHD & Chargen",
        PRICES to "Verkaufspreis",
        CUSTOMER_GROUP_PRICES to "Kundengruppenpreise",
        TIER_PRICES to "Staffelpreise",
        PACKAGING_UNITS to "Gebinde & Gebinde-EAN",
        LAST_SALE to "Letzter Verkauf",
        LAST_RECEIPT to "Letzter Wareneingang",
    )

    /** Sektion, die nicht abgewählt werden darf. */
    const val REQUIRED = IDENTITY
}
