/*
 * Describes one order line; both identifiers may be null, and quantity defaults to 1.
 */
package de.velnotix.shared.wawi

data class RemoteOrderItem(
    val wawiArticleId: String? = null,
    val sku: String? = null,
    val name: String = "",
    val quantity: Double = 1.0,
    val unitPriceGross: Double = 0.0,
    val taxRate: Double = 0.0
)
