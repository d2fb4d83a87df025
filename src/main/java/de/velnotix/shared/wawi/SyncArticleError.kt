/*
 * Pairs an article id with an error message and optional details.
 */
package de.velnotix.shared.wawi

data class SyncArticleError(val articleId: String, val error: String, val details: String? = null)
