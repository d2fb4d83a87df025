/*
 * Carries only a customerId, which is required and must not be null.
 */
package de.velnotix.shared.wawi

data class CreateLoyaltyAccountRequest(
    val customerId: String
)
