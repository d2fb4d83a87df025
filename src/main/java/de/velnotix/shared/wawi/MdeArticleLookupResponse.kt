/*
 * Wraps an article lookup result with a success flag and optional error message.
 */
package de.velnotix.shared.wawi

data class MdeArticleLookupResponse(
    val success: Boolean,
    val article: MdeArticleLookup? = null,
    val error: String? = null,
)
