/*
 * Describes the state of an invoice upload identified by ref, with a done flag and, when known,
 * the extracted invoice details and timestamps.
 */
package de.velnotix.shared.wawi

data class IncomingInvoiceUploadStatusResponse(
    val ref: String = "",
    val status: String = "",
    val done: Boolean = false,
    val invoiceId: String? = null,
    val internalNumber: String? = null,
    val invoiceNumber: String? = null,
    val supplierName: String? = null,
    val total: Double? = null,
    val currency: String? = null,
    val extractionMethod: String? = null,
    val message: String? = null,
    val createdAt: String? = null,
    val updatedAt: String? = null
)
