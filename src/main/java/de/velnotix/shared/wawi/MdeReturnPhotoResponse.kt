/*
 * Holds a return photo result: a success flag plus an optional id, file name, path and error.
 */
package de.velnotix.shared.wawi

data class MdeReturnPhotoResponse(
    val success: Boolean,
    val id: String? = null,
    val fileName: String? = null,
    val filePath: String? = null,
    val error: String? = null,
)
