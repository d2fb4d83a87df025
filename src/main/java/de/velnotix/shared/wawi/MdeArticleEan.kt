/*
 * Describes one EAN entry with sync details; only id and ean lack defaults.
 */
package de.velnotix.shared.wawi

data class MdeArticleEan(
    val id: String,
    val ean: String,
    val label: String? = null,
    val isPrimary: Boolean = false,
    val sortOrder: Int? = null,
    val source: String? = null,
    val syncStatus: String? = null,
    val syncError: String? = null,
)
