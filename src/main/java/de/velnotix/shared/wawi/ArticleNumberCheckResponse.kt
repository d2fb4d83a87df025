/*
 * Reports whether a requested article number is available, with optional user, suggestion and
 * message; available defaults to true and success to false.
 */
package de.velnotix.shared.wawi

data class ArticleNumberCheckResponse(
    val success: Boolean = false,
    val requested: String? = null,
    val available: Boolean = true,
    val usedBy: String? = null,
    val suggestion: String? = null,
    val message: String? = null
)
