/*
 * Describes one pushed category deletion; only name is required.
 */
package de.velnotix.shared.wawi

data class SyncPushCategoryDelete(
    val name: String,
    val path: String? = null,
    val deletedAt: String? = null
)
