/*
 * Holds a quantity with optional batch number and expiry date, both kept as text.
 */
package de.velnotix.shared.wawi

data class MdePickLotAllocation(
    val quantity: Int = 0,
    val batchNumber: String? = null,
    val expiryDate: String? = null
)
