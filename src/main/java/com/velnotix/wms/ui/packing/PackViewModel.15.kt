package com.velnotix.wms.ui.packing

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class PackViewModel : ViewModel() {

    private val _uiState = MutableStateFlow(PackUiState())

    /** Packmittel-Auswahl je Art: eindeutiges Default inline, sonst null. */
    fun selectPackagingKind(kind: String) = _uiState.update {
        // Only exactly one option of this kind is preselected. With none or with two, the id stays
        // null, and the selection counts as touched even then.
        val defaults = it.packagingOptions.filter { o -> o.kind == kind }.singleOrNull()
        it.copy(
            packagingKind = kind,
            packagingId = defaults?.id,
            packagingTouched = true,
        )
    }

    fun selectPackagingOption(optionId: String) = _uiState.update {
        val option = it.packagingOptions.firstOrNull { o -> o.id.equals(optionId, ignoreCase = true) }
            ?: return@update it
        it.copy(packagingKind = option.kind, packagingId = option.id, packagingTouched = true)
    }

    /** Operator überschreibt das vorgeschlagene Versandart-Paar selbst. */
    fun selectShipMethod(methodId: String) = _uiState.update {
        // An unknown id leaves the whole state as it was, including any completeError.
        val method = it.shipMethods.firstOrNull { m -> m.id.equals(methodId, ignoreCase = true) } ?: return@update it
        // Carrier becomes null when no strategy entry has the method's carrier.
        val strategyCarrier = it.carriers.firstOrNull { c -> c.carrier == method.carrier }
        // Hat der Operator das Packmittel schon selbst gewählt, bleibt seine Wahl stehen.
        val weitereVorgabe = !it.packagingTouched
        // Any carrierType other than "freight" gives PARCEL.
        it.copy(
            shipMethodId = method.id,
            carrier = strategyCarrier?.carrier,
            shipMode = if (method.carrierType == "freight") ShipMode.FREIGHT else ShipMode.PARCEL,
            packagingKind = if (weitereVorgabe) vorgabeArt(method, it.packagingOptions) else it.packagingKind,
            packagingId = if (weitereVorgabe) vorgabeMittel(method, it.packagingOptions) else it.packagingId,
            completeError = null,
        )
    }

    /** Operator wählt Parcel oder Freight. */
    fun setShipMode(mode: ShipMode) = _uiState.update { it.copy(shipMode = mode, completeError = null) }

    /** Packstück-Gewicht, als Dezimaltext bereinigt. */
    fun setWeight(text: String) = _uiState.update {
        it.copy(packWeightKg = sanitizeDecimal(text))
    }

    fun dismissPartialAsk() = _uiState.update { it.copy(teilbestaetigungGefragt = null) }

    fun confirmPartialAndComplete() {
        // The question is cleared before completion runs with partial confirmation.
        _uiState.update { it.copy(teilbestaetigungGefragt = null) }
        complete(partialConfirmed = true)
    }
}
