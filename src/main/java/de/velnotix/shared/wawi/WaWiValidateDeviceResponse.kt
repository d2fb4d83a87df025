/*
 * Device validation result. If the server supplies nothing else, it reads as status "no_license"
 * with zero slots, no bound license and no device.
 */
package de.velnotix.shared.wawi

data class WaWiValidateDeviceResponse(
    val success: Boolean,
    val status: String = "no_license",
    val boundLicense: WaWiLicense? = null,
    val device: WaWiDevice? = null,
    val availableSlots: Int = 0,
    val totalSlots: Int = 0,
    val availableLicenses: List<WaWiLicense>? = null
)
