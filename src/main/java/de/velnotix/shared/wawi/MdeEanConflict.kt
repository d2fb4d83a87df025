/*
 * Carries the sku, name and source for a conflict; each field may be null.
 */
package de.velnotix.shared.wawi

data class MdeEanConflict(
    val sku: String? = null,
    val name: String? = null,
    val source: String? = null
)
