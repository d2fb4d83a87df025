/*
 * Registers a POS device from its identity and versions; the legacy fingerprint, restore ID and
 * role may be null.
 */
package de.velnotix.shared.wawi

data class PosDeviceRegisterRequest(
    val deviceName: String,
    val deviceModel: String,
    val androidId: String,
    val osVersion: String,
    val appVersion: String,
    val legacyFingerprint: String? = null,
    val restoreFromDeviceId: String? = null,
    val deviceRole: String? = null
)
