/*
 * Stamp request for an account; source defaults to "POS" and the other ids are optional.
 */
package de.velnotix.shared.wawi

data class LoyaltyStampRequest(
    val accountId: String,
    val source: String = "POS",
    val referenceId: String? = null,
    val sourceDeviceId: String? = null
)
