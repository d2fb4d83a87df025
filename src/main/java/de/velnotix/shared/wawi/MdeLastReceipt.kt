/*
 * Holds a last-receipt record whose four fields, quantity included, are all nullable and default
 * to null.
 */
package de.velnotix.shared.wawi

data class MdeLastReceipt(
    val date: String? = null,
    val quantity: Int? = null,
    val reference: String? = null,
    val referenceType: String? = null,
)
