/*
 * Readable error from a response body, with code, text and optional conflict, all null when the
 * body is unreadable.
 */
package de.velnotix.shared.wawi.net

data class ApiError(
    val code: String?,
    val text: String?,
    val conflict: ApiConflict? = null,
)
