/*
 * Holds a waiter session's id_hex, master kind, master device id and status, all as strings.
 */
package de.velnotix.shared.wawi

data class WaiterSessionSummary(
    val id_hex: String,
    val masterKind: String,
    val masterDeviceId: String,
    val status: String,
)
