/*
 * Loads the MDE dashboard for the active warehouse into a read-only state flow. Each refresh sets
 * loading and clears the old error, then ends with either stored data or an error message, with
 * loading cleared.
 */
package com.velnotix.wms.ui.landing

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velnotix.wms.data.WarehouseRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import de.velnotix.shared.wawi.WaWiApiService
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Lädt das MDE-Dashboard für das aktive Lager aus der WaWi-API.
 */
@HiltViewModel
class DashboardViewModel @Inject constructor(
    private val api: WaWiApiService,
    private val warehouseRepository: WarehouseRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(DashboardUiState())
    val state: StateFlow<DashboardUiState> = _state.asStateFlow()

    /**
     * Runs on construction, so the first load starts without the UI calling refresh.
     */
    init { refresh() }

    fun refresh() {
        viewModelScope.launch {
            _state.update { it.copy(loading = true, error = null) }
            try {
                // Reads the active warehouse once per call; with none selected, the id passed is
                // null.
                val warehouseId = warehouseRepository.activeWarehouse.value?.id
                val resp = api.getMdeDashboard(warehouseId)
                val body = resp.body()
                // A successful HTTP response whose body is missing, or whose success flag is not
                // true, still counts as a failure.
                if (resp.isSuccessful && body?.success == true) {
                    _state.update { it.copy(loading = false, data = body, error = null) }
                } else {
                    // copy keeps any previously loaded data, so the old dashboard stays next to
                    // the error.
                    _state.update {
                        it.copy(
                            loading = false,
                            error = "Dashboard konnte nicht geladen werden (HTTP ${resp.code()})",
                        )
                    }
                }
            } catch (e: Exception) {
                // Thrown exceptions end here; a null message falls back to a fixed text.
                _state.update { it.copy(loading = false, error = e.message ?: "Netzwerkfehler") }
            }
        }
    }
}
