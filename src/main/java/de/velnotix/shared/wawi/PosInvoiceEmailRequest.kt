package de.velnotix.shared.wawi

/** Anfrage zum Versand einer Rechnung per E-Mail */
data class PosInvoiceEmailRequest(
    val recipient: String,
)
