/*
 * A success flag with an optional program, which stays null unless supplied.
 */
package de.velnotix.shared.wawi

data class LoyaltyProgramApiResponse(
    val success: Boolean,
    val program: SyncLoyaltyProgram? = null
)
