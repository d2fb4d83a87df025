package de.velnotix.shared.wawi

/** Retoure-Foto: imageData + imageType (+ optionale Verknüpfung). */
data class MdeReturnPhotoRequest(
    val imageData: String,
    val imageType: String? = "general",
    val returnItemId: String? = null,
    val description: String? = null,
    val clientRequestId: String? = null
)
