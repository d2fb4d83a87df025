package com.velnotix.wms.data

/** Outcome of a single POS pairing attempt. */
sealed interface PairingResult {
    /** Pairing succeeded. */
    data class Success(
        val tenantId: String,
        val posDeviceId: String,
        val deviceName: String,
    ) : PairingResult

    /** Backend returned an error response. */
    data class ApiError(val httpCode: Int, val message: String?) : PairingResult

    /** No user is logged in — pairing is not available. */
    data object NotLoggedIn : PairingResult

    /** User is logged in but has no tenant context. */
    data object NoTenant : PairingResult

    /** Transport failure — backend unreachable. */
    data class NetworkError(val throwable: Throwable) : PairingResult
}
