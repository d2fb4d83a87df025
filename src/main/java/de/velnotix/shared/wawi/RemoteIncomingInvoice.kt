package de.velnotix.shared.wawi

// ---------------------------------------------------------------------------
// Incoming Invoice (Eingangsrechnung) DTOs
// ---------------------------------------------------------------------------

data class RemoteIncomingInvoice(
    val id: String = "",
    val internalNumber: String? = null,
    val invoiceNumber: String? = null,
    val status: String? = null,
    val invoiceDate: String? = null,
    val dueDate: String? = null,
    val subtotal: Double = 0.0,
    val taxAmount: Double = 0.0,
    val total: Double = 0.0,
    val currency: String = "EUR",
    val supplierName: String? = null,
    val supplierVatId: String? = null,
    val extractionMethod: String? = null,
    val notes: String? = null,
    val paidAt: String? = null,
    val paymentDate: String? = null,
    val createdAt: String? = null,
    val updatedAt: String? = null,
    val items: List<RemoteIncomingInvoiceItem>? = null,
)
