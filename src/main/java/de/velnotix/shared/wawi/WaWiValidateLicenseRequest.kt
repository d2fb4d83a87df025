/*
 * Request whose deviceId may be left out, in which case it stays null.
 */
package de.velnotix.shared.wawi

data class WaWiValidateLicenseRequest(
    val deviceId: String? = null
)
