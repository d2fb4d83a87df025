package de.velnotix.shared.wawi

/**
 * Request for pulling article images.
 */
data class SyncPullImagesRequest(
    val deviceId: String,
)
