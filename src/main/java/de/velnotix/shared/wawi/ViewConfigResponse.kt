package de.velnotix.shared.wawi

/** ViewConfig-Daten des Servers. */
data class ViewConfigResponse(
    val module: String? = null,
    val userViews: List<SavedViewConfig>? = null,
    val factoryDefault: ViewConfigPayload? = null,
) {
    /**
     * A null list reads as empty. A default view without a config falls through to the first
     * view's config.
     */
    val safeUserViews: List<SavedViewConfig> get() = userViews ?: emptyList()

    /** Standardansicht des Benutzers, sonst seine erste Ansicht, sonst die Werksvorgabe. */
    fun effectiveConfig(): ViewConfigPayload? =
        safeUserViews.find { it.isDefault == true }?.config
            ?: safeUserViews.firstOrNull()?.config
            ?: factoryDefault
}
