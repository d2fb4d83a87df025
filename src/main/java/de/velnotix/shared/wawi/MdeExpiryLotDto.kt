/*
 * Describes one lot: quantity defaults to zero, while expiry date, batch number and location code
 * are nullable strings.
 */
package de.velnotix.shared.wawi

data class MdeExpiryLotDto(
    val expiryDate: String? = null,
    val batchNumber: String? = null,
    val quantity: Int = 0,
    val locationCode: String? = null,
)
