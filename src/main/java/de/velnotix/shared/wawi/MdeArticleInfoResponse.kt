/*
 * Wraps an article lookup result; success defaults to false and a null match list reads as empty.
 */
package de.velnotix.shared.wawi

data class MdeArticleInfoResponse(
    val success: Boolean = false,
    val article: MdeArticleInfo? = null,
    val multipleMatches: Boolean? = null,
    val matches: List<MdeArticleMatch>? = null,
    val error: String? = null
) {
    val safeMatches: List<MdeArticleMatch>
        get() = matches ?: emptyList()
}
