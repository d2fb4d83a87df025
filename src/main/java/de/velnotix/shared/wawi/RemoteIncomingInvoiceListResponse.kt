/*
 * Wraps one page of incoming invoices with paging counts and deleted ids; page defaults to 1 and
 * limit to 100.
 */
package de.velnotix.shared.wawi

data class RemoteIncomingInvoiceListResponse(
    val invoices: List<RemoteIncomingInvoice> = emptyList(),
    val total: Int = 0,
    val page: Int = 1,
    val limit: Int = 100,
    val pages: Int = 0,
    val deletedIds: List<String> = emptyList()
)
