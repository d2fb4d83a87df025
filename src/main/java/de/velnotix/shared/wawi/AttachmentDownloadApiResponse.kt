/*
 * Carries a success flag with an optional download URL and file name, both null by default.
 */
package de.velnotix.shared.wawi

data class AttachmentDownloadApiResponse(
    val success: Boolean,
    val downloadUrl: String? = null,
    val fileName: String? = null
)
