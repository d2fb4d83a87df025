package de.velnotix.shared.wawi

/**
 * Full menu sync request.
 */
data class ScanToOrderMenuSyncRequest(
    val products: List<ScanToOrderProduct>,
    val categories: List<ScanToOrderCategory>,
    val modifierGroups: List<ScanToOrderModifierGroup>,
    val settings: ScanToOrderMenuSettings,
    val syncVersion: Long
)
