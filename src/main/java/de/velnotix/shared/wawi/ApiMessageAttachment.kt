/*
 * Immutable attachment record; every field has a default, with fileSize defaulting to zero.
 */
package de.velnotix.shared.wawi

data class ApiMessageAttachment(
    val id: String? = null,
    val fileName: String? = null,
    val fileSize: Long = 0,
    val mimeType: String? = null,
    val url: String? = null,
)
