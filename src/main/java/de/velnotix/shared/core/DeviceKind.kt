/*
 * Maps each device role to a lowercase wire string; fromWireName is an exact, case-sensitive match
 * that returns null for any unknown name.
 */
package de.velnotix.shared.core

enum class DeviceKind(val wireName: String) {
    MASTER_LAN_KASSE("master_lan"),
    SLAVE_LAN_KASSE("slave_lan"),
    CUSTOMER_DISPLAY("customer_display"),
    MDE_LOCAL("mde_local"),
    MDE_STANDALONE("mde_standalone"),
    WAITER_CLOUD("waiter_cloud");

    companion object {
        fun fromWireName(name: String): DeviceKind? = entries.firstOrNull { it.wireName == name }
    }
}
