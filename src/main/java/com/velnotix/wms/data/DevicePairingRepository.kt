/*
 * Manages this device's pairing with the backend for each tenant, where the tenant comes from the
 * user cached by the token manager. registerDevice sends the device descriptors and, on success,
 * stores the returned device token under that tenant. isPaired and clearPairing only read or
 * delete that stored token for the current tenant and make no network call.
 */
package com.velnotix.wms.data

import de.velnotix.shared.wawi.PosDeviceRegisterRequest
import de.velnotix.shared.wawi.WaWiApiService
import de.velnotix.shared.wawi.WaWiTokenManager
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class DevicePairingRepository @Inject constructor(
    private val api: WaWiApiService,
    private val tokenManager: WaWiTokenManager,
    private val deviceTokenStore: DeviceTokenStore,
    private val deviceInfoProvider: DeviceInfoProvider,
) {
    /** Ist dieses Gerät für den Tenant des angemeldeten Nutzers gepairt? */
    fun isPaired(): Boolean {
        // If no user is cached, or the user has no tenant, the device counts as not paired.
        val tenantId = currentTenantId() ?: return false
        return deviceTokenStore.getToken(tenantId) != null
    }

    fun currentTenantId(): String? = tokenManager.getCachedUser()?.tenantId

    /** Registriert dieses Gerät am Backend und speichert den Device-Token. */
    suspend fun registerDevice(): PairingResult {
        // The checks run in order: a missing user returns NotLoggedIn before the tenant is even
        // looked at.
        val user = tokenManager.getCachedUser() ?: return PairingResult.NotLoggedIn
        val tenantId = user.tenantId ?: return PairingResult.NoTenant
        val request = PosDeviceRegisterRequest(
            deviceName = deviceInfoProvider.defaultDeviceName(),
            deviceModel = deviceInfoProvider.deviceModel(),
            androidId = deviceInfoProvider.androidId(),
            osVersion = deviceInfoProvider.osVersion(),
            appVersion = deviceInfoProvider.appVersion(),
            deviceRole = "mde_standalone",
        )
        return try {
            val resp = api.registerPosDevice(request)
            val body = resp.body()
            // Success needs both an HTTP success status and success == true in the body; a
            // successful status whose body does not confirm success also ends up in ApiError.
            if (resp.isSuccessful && body?.success == true) {
                // The token is stored before Success is returned, so isPaired() reports true for
                // this tenant right afterwards.
                deviceTokenStore.saveToken(tenantId, body.deviceToken, body.posDeviceId)
                PairingResult.Success(
                    tenantId = tenantId,
                    posDeviceId = body.posDeviceId,
                    deviceName = body.deviceName,
                )
            } else {
                PairingResult.ApiError(resp.code(), resp.errorBody()?.string())
            }
        } catch (e: Exception) {
            // Any exception, whether from the request or from saving the token, is returned as
            // NetworkError instead of being thrown.
            PairingResult.NetworkError(e)
        }
    }

    /** Pairing für den aktuellen Tenant lokal aufheben. */
    fun clearPairing() {
        // Without a current tenant nothing is deleted, and tokens stored for other tenants are
        // never touched.
        val tenantId = currentTenantId() ?: return
        deviceTokenStore.clearToken(tenantId)
    }
}
