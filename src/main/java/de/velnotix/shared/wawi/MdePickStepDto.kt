/*
 * Describes one pick step: a location code or id, a quantity, and an optional batch and expiry.
 */
package de.velnotix.shared.wawi

data class MdePickStepDto(
    val locationCode: String? = null,
    val locationId: String? = null,
    val quantity: Int = 0,
    val expiryDate: String? = null,
    val batchNumber: String? = null
)
