package com.velnotix.wms.ui.packing

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class PackViewModel : ViewModel() {
    private val _uiState = MutableStateFlow(PackUiState())

    fun closeFilterSheet() {
        _uiState.update { it.copy(filterSheetOpen = false) }
    }

    fun setQueueMode(mode: PackQueueMode) = applyFilter(_uiState.value.filter.copy(mode = mode))
    fun toggleShippingMethod(id: String) {
        val current = _uiState.value.filter.shippingMethodIds
        // A selected id is removed and an unselected one added.
        val updated = if (id in current) current - id else current + id
        applyFilter(_uiState.value.filter.copy(shippingMethodIds = updated))
    }
    fun setCarrierTypeFilter(type: String?) = applyFilter(_uiState.value.filter.copy(carrierType = type))
    fun setChannelFilter(channel: String?) = applyFilter(_uiState.value.filter.copy(channel = channel))
    /**
     * Clears every criterion except the queue mode, which survives a reset.
     */
    fun resetFilter() = applyFilter(PackFilter(mode = _uiState.value.filter.mode))

    /**
     * Every filter change is saved and then reloads the order list.
     */
    private fun applyFilter(filter: PackFilter) {
        saveFilter(filter)
        _uiState.update { it.copy(filter = filter) }
        loadPackableOrders()
    }

    /**
     * Typing only stores the text; orders reload on submitSearch or clearSearch.
     */
    fun setSearchQuery(text: String) {
        _uiState.update { it.copy(searchQuery = text) }
    }

    fun submitSearch() {
        loadPackableOrders()
    }

    fun clearSearch() {
        _uiState.update { it.copy(searchQuery = "") }
        loadPackableOrders()
    }

}
