/*
 * Holds one favourite article entry, by default with device id "__global__", sort order 0 and no
 * SKU or EAN.
 */
package de.velnotix.shared.wawi

data class SyncFavorite(
    val id: String,
    val articleId: String,
    val deviceId: String = "__global__",
    val sortOrder: Int = 0,
    val sku: String? = null,
    val ean: String? = null
)
