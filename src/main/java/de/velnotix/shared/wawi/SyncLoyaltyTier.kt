/*
 * Holds one loyalty tier's threshold, multiplier, ordering and optional benefits map.
 */
package de.velnotix.shared.wawi

data class SyncLoyaltyTier(
    val id: String,
    val name: String,
    val minLifetimePoints: Int = 0,
    val pointMultiplier: Double = 1.0,
    val sortOrder: Int = 0,
    val benefits: Map<String, Any>? = null
)
