/*
 * Pairs a deviceId with a list of SyncPushArticle records; neither has a default.
 */
package de.velnotix.shared.wawi

data class SyncReconcileRequest(
    val deviceId: String,
    val localArticles: List<SyncPushArticle>
)
