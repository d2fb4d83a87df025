/*
 * Immutable category record whose four fields are all required, with none nullable or defaulted.
 */
package de.velnotix.shared.wawi

data class ScanToOrderCategory(
    val id: Long,
    val name: String,
    val color: String,
    val sortOrder: Int
)
