/*
 * Reports the result of creating a pick list; with every default it reads as unsuccessful with
 * zero items.
 */
package de.velnotix.shared.wawi

data class MdeCreatePickListResponse(
    val success: Boolean = false,
    val error: String? = null,
    val message: String? = null,
    val pickListId: String? = null,
    val pickListNumber: String? = null,
    val isPartialDelivery: Boolean = false,
    val itemsCount: Int = 0
)
