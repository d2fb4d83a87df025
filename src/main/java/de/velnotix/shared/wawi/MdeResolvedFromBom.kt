package de.velnotix.shared.wawi

/**
 * The component article an item was resolved to via the BOM.
 */
data class MdeResolvedFromBom(
    val componentSku: String? = null,
    val componentName: String? = null,
    val quantityPerUnit: Double? = null,
)
