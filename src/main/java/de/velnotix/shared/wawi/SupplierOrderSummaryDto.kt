package de.velnotix.shared.wawi

/**
 * Zusammenfassung einer Bestellung bei einem Lieferanten.
 */
data class SupplierOrderSummaryDto(
    val id: String,
    val orderNumber: String? = null,
    val supplierName: String? = null,
    val status: String,
    val orderDate: String? = null,
    val expectedDeliveryDate: String? = null,
    val itemCount: Int? = null,
    val openQuantity: Int? = null
)
