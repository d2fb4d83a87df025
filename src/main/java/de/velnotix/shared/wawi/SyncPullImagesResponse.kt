package de.velnotix.shared.wawi

/**
 * Response carrying article images.
 */
data class SyncPullImagesResponse(
    val success: Boolean,
    val images: List<SyncArticleImage> = emptyList(),
)
