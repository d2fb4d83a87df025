/*
 * Holds a success flag, with code and link staying null unless set.
 */
package de.velnotix.shared.wawi

data class ReferralCodeResponse(
    val success: Boolean,
    val code: String? = null,
    val link: String? = null,
)
