/*
 * Describes a registered POS device; only the model may be null.
 */
package de.velnotix.shared.wawi

data class PosDeviceInfoResponse(
    val success: Boolean,
    val posDeviceId: String,
    val deviceName: String,
    val deviceModel: String? = null,
    val status: String
)
