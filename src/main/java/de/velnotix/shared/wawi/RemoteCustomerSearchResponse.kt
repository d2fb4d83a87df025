/*
 * Every field has a default, so unset ones fall back to false, null, an empty list or zero.
 */
package de.velnotix.shared.wawi

data class RemoteCustomerSearchResponse(
    val success: Boolean = false,
    val error: String? = null,
    val customers: List<SyncCustomer> = emptyList(),
    val total: Int = 0,
)
