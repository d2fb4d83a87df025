/*
 * Bundles an optional loyalty program with its tiers and exclusions.
 */
package de.velnotix.shared.wawi

data class SyncLoyaltyProgramBundle(
    val program: SyncLoyaltyProgram? = null,
    val tiers: List<SyncLoyaltyTier> = emptyList(),
    val exclusions: List<SyncLoyaltyExclusion> = emptyList()
)
