/*
 * A general result with success and completed flags, both false by default, plus optional error
 * and message texts.
 */
package de.velnotix.shared.wawi

data class MdeSimpleResponse(
    val success: Boolean = false,
    val error: String? = null,
    val completed: Boolean = false,
    val message: String? = null,
)
