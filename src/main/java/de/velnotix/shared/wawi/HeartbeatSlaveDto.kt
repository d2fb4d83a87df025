/*
 * Gson payload naming a device in a heartbeat, with an optional model.
 */
package de.velnotix.shared.wawi

import com.google.gson.annotations.SerializedName

data class HeartbeatSlaveDto(
    @SerializedName("deviceId") val deviceId: String,
    @SerializedName("deviceModel") val deviceModel: String? = null
)
