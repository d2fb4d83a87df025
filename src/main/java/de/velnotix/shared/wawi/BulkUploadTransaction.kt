/*
 * Holds one sale transaction as an immutable value; its date-times and items stay plain strings,
 * unparsed and unchecked.
 */
package de.velnotix.shared.wawi

/**
 * Only id, saleDateTime and totalAmount are required; the other amounts default to zero, the flags
 * to false, and currency to EUR.
 */
data class BulkUploadTransaction(
    val id: String,
    val saleId: String? = null,
    val saleDateTime: String,
    val totalAmount: Double,
    val netAmount: Double = 0.0,
    val taxAmount: Double = 0.0,
    val discountAmount: Double = 0.0,
    val tipAmount: Double = 0.0,
    val itemCount: Int = 0,
    val paymentMethod: String? = null,
    val consumptionType: String? = null,
    val isVoided: Boolean = false,
    val isRefund: Boolean = false,
    val isStandaloneRefund: Boolean = false,
    val currency: String = "EUR",
    val items: String? = null,
    val cashierName: String? = null,
    val tseTimeStart: String? = null,
    val tseTimeEnd: String? = null,
    val createdAt: String? = null
)
