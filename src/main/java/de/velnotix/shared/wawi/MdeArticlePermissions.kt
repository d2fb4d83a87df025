/*
 * Groups three nullable edit flags for an article; each defaults to null.
 */
package de.velnotix.shared.wawi

data class MdeArticlePermissions(
    val canEditEan: Boolean? = null,
    val canEditPackagingEan: Boolean? = null,
    val canEditImages: Boolean? = null,
)
