package de.velnotix.shared.wawi

/**
 * Status response of the BIS print server.
 */
data class BISPrintStatusResponse(
    val success: Boolean = false,
    val clientsOnline: Int = 0,
    val clientsTotal: Int = 0,
    val pendingJobs: Int = 0,
    val lastActivity: String? = null
)
