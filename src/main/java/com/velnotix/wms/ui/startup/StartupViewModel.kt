/*
 * Picks the startup route from the cached user and the device pairing state, checking the user
 * first.
 */
package com.velnotix.wms.ui.startup

import androidx.lifecycle.ViewModel
import com.velnotix.wms.data.DevicePairingRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import de.velnotix.shared.wawi.WaWiTokenManager
import javax.inject.Inject

@HiltViewModel
class StartupViewModel @Inject constructor(
    private val tokenManager: WaWiTokenManager,
    private val pairingRepository: DevicePairingRepository
) : ViewModel() {

    /**
     * With no cached user the result is LOGIN even if the device is unpaired, so READY needs both
     * a cached user and a pairing.
     */
    fun decideRoute(): StartupRoute = when {
        tokenManager.getCachedUser() == null -> StartupRoute.LOGIN
        !pairingRepository.isPaired() -> StartupRoute.PAIRING
        else -> StartupRoute.READY
    }
}
