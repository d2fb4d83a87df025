/*
 * Reports connected waiter slaves with an optional timestamp; SerializedName fixes the Gson JSON
 * key names.
 */
package de.velnotix.shared.wawi

import com.google.gson.annotations.SerializedName

data class WaiterRosterRequest(
    @SerializedName("connectedWaiterSlaves")
    val connectedWaiterSlaves: List<HeartbeatSlaveDto>,
    @SerializedName("reportedAt")
    val reportedAt: Long? = null
)
