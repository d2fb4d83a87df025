/*
 * Describes one article image with URLs, primary flag and sort order.
 */
package de.velnotix.shared.wawi

data class MdeArticleImage(
    val id: String? = null,
    val url: String? = null,
    val thumbnailUrl: String? = null,
    val isPrimary: Boolean? = null,
    val sortOrder: Int? = null,
) {
    /**
     * Uses the thumbnail first, else the full url; null when both are null.
     */
    val displayUrl: String?
        get() = thumbnailUrl ?: url
}
