/*
 * Holds the pairing screen's state and runs device registration through the repository. The state
 * starts from the repository's paired flag, and an unpaired device starts registering as soon as
 * the view model is built. Each registration sets a busy flag and calls registerDevice. It then
 * maps the result either to a paired state with the device name or to an error message, and clears
 * the busy flag in both cases.
 */
package com.velnotix.wms.ui.pairing

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velnotix.wms.data.ApiErrorText
import com.velnotix.wms.data.DevicePairingRepository
import com.velnotix.wms.data.PairingResult
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class PairingViewModel @Inject constructor(
    private val pairingRepository: DevicePairingRepository,
) : ViewModel() {

    /**
     * isPaired is read once here, and after that only a successful register changes it.
     */
    private val _uiState = MutableStateFlow(
        PairingUiState(
            isPaired = pairingRepository.isPaired(),
        ),
    )
    val uiState: StateFlow<PairingUiState> = _uiState.asStateFlow()

    init {
        // Because of this check, an already paired device never registers on start.
        if (!pairingRepository.isPaired()) {
            register()
        }
    }

    fun register() {
        viewModelScope.launch {
            // Clears any earlier error first, so a retry does not show a stale message.
            _uiState.update {
                it.copy(isRegistering = true, errorMessage = null)
            }
            // The error branches leave isPaired and deviceName unchanged.
            when (val result = pairingRepository.registerDevice()) {
                is PairingResult.Success -> _uiState.update {
                    it.copy(
                        isRegistering = false,
                        isPaired = true,
                        deviceName = result.deviceName,
                        errorMessage = null,
                    )
                }
                is PairingResult.ApiError -> _uiState.update {
                    it.copy(
                        isRegistering = false,
                        errorMessage = ApiErrorText.from(result.message, result.httpCode),
                    )
                }
                is PairingResult.NetworkError -> _uiState.update {
                    it.copy(
                        isRegistering = false,
                        errorMessage = result.throwable.message ?: "Netzwerkfehler",
                    )
                }
                PairingResult.NoTenant -> _uiState.update {
                    it.copy(
                        isRegistering = false,
                        errorMessage = "Account hat keinen Tenant zugeordnet",
                    )
                }
                PairingResult.NotLoggedIn -> _uiState.update {
                    it.copy(
                        isRegistering = false,
                        errorMessage = "Nicht angemeldet — bitte erneut anmelden",
                    )
                }
            }
        }
    }
}
