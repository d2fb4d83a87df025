/*
 * Holds one favorite article entry; deviceId defaults to "__global__" and action to "upsert".
 */
package de.velnotix.shared.wawi

data class SyncPushFavorite(
    val localId: String,
    val articleId: String,
    val deviceId: String = "__global__",
    val sortOrder: Int = 0,
    val action: String = "upsert"
)
