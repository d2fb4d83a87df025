/*
 * Holds one incoming invoice as plain values; only invoiceNumber must be given.
 */
package de.velnotix.shared.wawi

/**
 * Net, tax and gross amounts are stored as given, each defaulting to 0.0, alongside taxRate 19.0,
 * currency EUR and paymentStatus unpaid.
 */
data class SyncPushIncomingInvoice(
    val invoiceNumber: String,
    val supplierName: String? = null,
    val supplierInvoiceNumber: String? = null,
    val invoiceDate: String? = null,
    val dueDate: String? = null,
    val netAmount: Double = 0.0,
    val taxAmount: Double = 0.0,
    val grossAmount: Double = 0.0,
    val taxRate: Double = 19.0,
    val currency: String = "EUR",
    val paymentMethod: String? = null,
    val paymentStatus: String = "unpaid",
    val skrAccount: String? = null,
    val costCenter: String? = null,
    val description: String? = null,
    val deviceId: String? = null
)
