/*
 * Request payload with one required deviceName string and nothing else.
 */
package de.velnotix.shared.wawi

data class PosDeviceNameRequest(
    val deviceName: String
)
