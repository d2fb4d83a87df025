/*
 * Result of an invoice print request; every field except success is nullable and defaults to null.
 */
package de.velnotix.shared.wawi

data class PosInvoiceBisprintResponse(
    val success: Boolean,
    val jobId: String? = null,
    val source: String? = null,
    val invoiceNumber: String? = null,
    val copies: Int? = null,
    val error: String? = null,
    val message: String? = null,
)
