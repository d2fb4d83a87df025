/*
 * Carries one device record as plain values, with timestamps kept as strings; every field is a
 * nullable String except status, which defaults to "active" when omitted.
 */
package de.velnotix.shared.wawi

data class WaWiDevice(
    val id: String? = null,
    val userId: String? = null,
    val licenseId: String? = null,
    val deviceId: String? = null,
    val deviceName: String? = null,
    val deviceType: String? = null,
    val deviceModel: String? = null,
    val osVersion: String? = null,
    val appVersion: String? = null,
    val status: String = "active",
    val activatedAt: String? = null,
    val lastSeenAt: String? = null,
    val lastSyncAt: String? = null,
    val createdAt: String? = null,
)
