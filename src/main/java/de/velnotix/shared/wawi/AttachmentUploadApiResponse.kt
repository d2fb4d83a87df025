/*
 * Reports an upload outcome as a success flag plus an optional id, file name, URL and message.
 */
package de.velnotix.shared.wawi

data class AttachmentUploadApiResponse(
    val success: Boolean,
    val id: String? = null,
    val fileName: String? = null,
    val url: String? = null,
    val message: String? = null
)
