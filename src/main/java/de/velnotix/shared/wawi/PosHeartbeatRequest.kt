package de.velnotix.shared.wawi

import com.google.gson.annotations.SerializedName

// ──────────────────── Heartbeat ────────────────────

/**
 * Geraeteinfos und Systemstatus, die als Heartbeat an die Wawi gemeldet werden.
 */
data class PosHeartbeatRequest(
    val appVersion: String? = null,
    val androidVersion: String? = null,
    val deviceModel: String? = null,
    val salesCountToday: Int = 0,
    val productCount: Int = 0,
    val isSessionOpen: Boolean = false,
    val activeEmployeeCount: Int = 0,
    val tenantId: String? = null,
    /** Die Android-ID des Geräts */
    val androidId: String? = null,
    /**
     * Liste der verbundenen Waiter-Slaves, oder `null`, wenn keine gemeldet werden.
     */
    @SerializedName("connectedWaiterSlaves")
    val connectedWaiterSlaves: List<HeartbeatSlaveDto>? = null,
)
