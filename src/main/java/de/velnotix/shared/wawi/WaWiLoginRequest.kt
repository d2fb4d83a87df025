/*
 * Carries login credentials plus optional device, app, client and tenant details; only email and
 * password must be given, and deviceType falls back to "android".
 */
package de.velnotix.shared.wawi

data class WaWiLoginRequest(
    val email: String,
    val password: String,
    val deviceId: String? = null,
    val deviceName: String? = null,
    val deviceType: String = "android",
    val deviceModel: String? = null,
    val osVersion: String? = null,
    val appVersion: String? = null,
    val client: String? = null,
    val tenantId: String? = null
)
