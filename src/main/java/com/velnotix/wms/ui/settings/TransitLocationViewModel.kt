/*
 * Loads and saves the user's transit-location label through the WaWi API and publishes it as one
 * StateFlow of TransitLocationUiState. Construction calls load, which fills name and fallbackName.
 * onNameChange edits the name locally, and save sends the trimmed name and adopts the name the
 * server returns. Each step writes a fresh copy of the state, with loading or saving set while a
 * request runs and message or error holding the outcome.
 */
package com.velnotix.wms.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velnotix.wms.data.ApiErrorText
import dagger.hilt.android.lifecycle.HiltViewModel
import de.velnotix.shared.wawi.TransitLocationRequest
import de.velnotix.shared.wawi.WaWiApiService
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Das per-User-Label des Umlagerungsplatzes. Der Client kürzt nur auf das
 * Limit und zeigt den Server-Fehlertext.
 */
@HiltViewModel
class TransitLocationViewModel @Inject constructor(
    private val api: WaWiApiService
) : ViewModel() {

    /**
     * Only this ViewModel writes the state; the UI reads the read-only uiState view.
     */
    private val _uiState = MutableStateFlow(TransitLocationUiState())
    val uiState: StateFlow<TransitLocationUiState> = _uiState.asStateFlow()

    /**
     * The first fetch starts at construction, so the screen opens in the loading state.
     */
    init {
        load()
    }

    fun load() {
        _uiState.value = _uiState.value.copy(loading = true, error = null)
        viewModelScope.launch {
            try {
                val res = api.getTransitLocationName()
                val body = res.body()
                // A successful response without a body takes the error branch, built from the
                // error body and status code.
                if (res.isSuccessful && body != null) {
                    // A missing server label becomes an empty name, so the UI can show
                    // fallbackName instead.
                    _uiState.value = _uiState.value.copy(
                        loading = false,
                        name = body.transitLocationName.orEmpty(),
                        fallbackName = body.fallbackName
                    )
                } else {
                    _uiState.value = _uiState.value.copy(
                        loading = false,
                        error = ApiErrorText.from(res.errorBody()?.string(), res.code())
                    )
                }
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(loading = false, error = e.message)
            }
        }
    }

    fun onNameChange(value: String) {
        // Hard-Cap auf das Limit von 40 Zeichen.
        _uiState.value = _uiState.value.copy(name = value.take(40), message = null, error = null)
    }

    fun save() {
        val current = _uiState.value
        // A second save while one is in flight, such as from a double tap, is ignored.
        if (current.saving) return
        _uiState.value = current.copy(saving = true, message = null, error = null)
        // The coroutine sends the name captured in current, trimmed, so " Lager 3 " goes out as
        // "Lager 3".
        viewModelScope.launch {
            try {
                // Leer bleibt leer → Reset.
                val res = api.updateTransitLocationName(TransitLocationRequest(current.name.trim()))
                val body = res.body()
                if (res.isSuccessful && body != null) {
                    // The server's stored value replaces the edited name, and a null or blank
                    // result counts as a reset.
                    val saved = body.transitLocationName.orEmpty()
                    _uiState.value = _uiState.value.copy(
                        saving = false,
                        name = saved,
                        message = if (body.transitLocationName.isNullOrBlank())
                            "Zurückgesetzt — es gilt wieder das Gerätekürzel."
                        else
                            "Gespeichert."
                    )
                } else {
                    // On failure the typed name stays, so the user can correct it and save again.
                    _uiState.value = _uiState.value.copy(
                        saving = false,
                        error = ApiErrorText.from(res.errorBody()?.string(), res.code())
                    )
                }
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(saving = false, error = e.message)
            }
        }
    }
}
