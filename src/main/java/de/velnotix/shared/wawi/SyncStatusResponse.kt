/*
 * Pairs a required success flag with an optional status and message, both null by default.
 */
package de.velnotix.shared.wawi

data class SyncStatusResponse(
    val success: Boolean,
    val status: SyncDeviceStatus? = null,
    val message: String? = null,
)
