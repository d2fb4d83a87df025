/*
 * Holds one incoming-invoice line as an immutable value; every field has a default, and the tax,
 * text and booking fields are null when unset.
 */
package de.velnotix.shared.wawi

data class RemoteIncomingInvoiceItem(
    val id: String = "",
    val position: Int = 0,
    val articleName: String? = null,
    val description: String? = null,
    val quantity: Double = 0.0,
    val unitPrice: Double = 0.0,
    val taxRate: Double? = null,
    val taxAmount: Double? = null,
    val lineTotal: Double = 0.0,
    val bookingAccount: String? = null,
    val bookingAccountName: String? = null,
    val costCenter: String? = null
)
