/*
 * Carries an article id, a clear flag that defaults to false, and an optional reason.
 */
package de.velnotix.shared.wawi

data class MdeShortfallRequest(
    val articleId: String,
    val clear: Boolean = false,
    val reason: String? = null,
)
