package com.velnotix.wms.ui.landing

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velnotix.wms.data.WarehouseRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import de.velnotix.shared.wawi.MdeWarehouse
import javax.inject.Inject
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Stellt die Lager-Liste und das aktive Lager aus dem Repository bereit, setzt das
 * aktive Lager bei Auswahl und lädt die Lager-Liste beim Start und auf Anforderung neu.
 */
@HiltViewModel
class WarehouseSelectorViewModel @Inject constructor(
    private val warehouseRepository: WarehouseRepository,
) : ViewModel() {

    /**
     * Taken straight from the repository, so DashboardViewModel sees the same active warehouse.
     */
    val warehouses: StateFlow<List<MdeWarehouse>> = warehouseRepository.warehouses
    val activeWarehouse: StateFlow<MdeWarehouse?> = warehouseRepository.activeWarehouse

    init {
        viewModelScope.launch { warehouseRepository.refresh() }
    }

    /**
     * Does not reload the dashboard; DashboardViewModel reads the active id only when refreshed.
     */
    fun select(id: String) {
        warehouseRepository.setActiveById(id)
    }

    fun refresh() {
        viewModelScope.launch { warehouseRepository.refresh() }
    }
}
