/*
 * Records a batch's expiry date as text, location code and quantity, all optional.
 */
package de.velnotix.shared.wawi

data class MdeArticleExpiry(
    val batchNumber: String? = null,
    val expiryDate: String? = null,
    val locationCode: String? = null,
    val quantity: Int? = null,
)
