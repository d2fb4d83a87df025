/*
 * Holds a last-sale record whose four fields, quantity included, are all nullable and default to
 * null.
 */
package de.velnotix.shared.wawi

data class MdeLastSale(
    val date: String? = null,
    val quantity: Int? = null,
    val orderNumber: String? = null,
    val channel: String? = null,
)
