/*
 * Wraps a success flag and an optional loyalty account, which is null by default.
 */
package de.velnotix.shared.wawi

data class LoyaltyAccountApiResponse(
    val success: Boolean,
    val account: SyncLoyaltyAccount? = null
)
