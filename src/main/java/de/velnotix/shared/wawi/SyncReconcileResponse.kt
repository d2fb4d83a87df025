package de.velnotix.shared.wawi

/**
 * Response des Reconcile-Sync.
 * Mit den Server-Artikeln die auf dem Geraet fehlen, Errors, und Counts.
 */
data class SyncReconcileResponse(
    val success: Boolean = false,
    val summary: SyncReconcileSummary? = null,
    val missingOnDevice: List<SyncReconcileMissingArticle> = emptyList(),
    val errors: List<Map<String, String>> = emptyList(),
    val error: String? = null
)
