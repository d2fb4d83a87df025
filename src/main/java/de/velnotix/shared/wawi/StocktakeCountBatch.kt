/*
 * One batch's counted quantity, with an optional batch number and expiry date.
 */
package de.velnotix.shared.wawi

data class StocktakeCountBatch(
    val quantity: Int,
    val batchNumber: String? = null,
    val expiryDate: String? = null,
)
