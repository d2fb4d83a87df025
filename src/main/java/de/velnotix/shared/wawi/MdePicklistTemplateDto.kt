/*
 * Describes a picklist template: name, color defaulting to "blue", sort position, order limit and
 * matching order count.
 */
package de.velnotix.shared.wawi

data class MdePicklistTemplateDto(
    val id: String = "",
    val name: String = "",
    val color: String = "blue",
    val sortOrder: Int = 0,
    val maxOrders: Int = 0,
    val matchingOrderCount: Int = 0,
)
