/*
 * Describes one return and its item lines; id is the only non-null text field, photoCount defaults
 * to zero and items to an empty list.
 */
package de.velnotix.shared.wawi

data class MdeReturnDetail(
    val id: String,
    val returnNumber: String?,
    val rmaNumber: String?,
    val returnType: String?,
    val status: String?,
    val orderNumber: String?,
    val customerName: String?,
    val customerEmail: String?,
    val createdAt: String?,
    val notes: String? = null,
    val photoCount: Int = 0,
    val items: List<MdeReturnItem> = emptyList()
)
