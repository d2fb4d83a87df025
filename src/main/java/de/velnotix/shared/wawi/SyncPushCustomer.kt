/*
 * Payload pairing a required localId with an optional name, null by default.
 */
package de.velnotix.shared.wawi

data class SyncPushCustomer(
    val localId: String,
    val name: String? = null
)
