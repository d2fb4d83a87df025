/*
 * Counts of one reconcile sync run; every field defaults to zero if absent.
 */
package de.velnotix.shared.wawi

data class SyncReconcileSummary(
    val deviceArticleCount: Int = 0,
    val serverArticleCount: Int = 0,
    val inSync: Int = 0,
    val pushedToServer: Int = 0,
    val pulledToDevice: Int = 0,
    val errors: Int = 0,
    val durationMs: Int = 0
)
