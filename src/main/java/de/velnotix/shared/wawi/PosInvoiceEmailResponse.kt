package de.velnotix.shared.wawi

/** Antwort auf den Versand einer Rechnung per E-Mail */
data class PosInvoiceEmailResponse(
    val success: Boolean,
    val recipient: String? = null,
    val invoiceNumber: String? = null,
    val error: String? = null,
    val message: String? = null,
)
