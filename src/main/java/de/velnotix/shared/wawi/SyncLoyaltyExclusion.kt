/*
 * Holds one loyalty exclusion: its id, type string and target id, none of them defaulted.
 */
package de.velnotix.shared.wawi

data class SyncLoyaltyExclusion(
    val id: String,
    val exclusionType: String,
    val targetId: String
)
