package com.velnotix.wms.ui.packing

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.velnotix.shared.wawi.MdeReleaseRequest
import de.velnotix.shared.wawi.MdeShortfallRequest
import de.velnotix.shared.wawi.WaWiApiService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class PackViewModel : ViewModel() {

    internal lateinit var api: WaWiApiService
    private lateinit var _uiState: MutableStateFlow<PackUiState>

    private fun loadShortfallReasons() {
        // Loads only once. An empty or failed response leaves the list empty, so the next call
        // tries again.
        if (_uiState.value.shortfallReasons.isNotEmpty()) return // schon vorhanden — nichts zu tun
        viewModelScope.launch {
            try {
                val res = api.packShortfallReasons()
                val liste = res.body()?.reasons ?: emptyList()
                if (res.isSuccessful && liste.isNotEmpty()) {
                    _uiState.update { it.copy(shortfallReasons = liste) }
                }
            } catch (_: Exception) { /* Katalog optional — der Dialog bleibt ohne Gruende bedienbar */ }
        }
    }

    /**
     * Nimmt den Fehlbestand-Grund aus dem Grund-Dialog entgegen und speichert ihn zur Position.
     * null = kein Grund gewaehlt: Dialog schliessen, nichts speichern.
     */
    fun chooseShortfallReason(reason: String?) {
        // The index is read before the update because the update clears shortfallReasonIndex;
        // persistShortfall gets this captured value.
        val index = _uiState.value.shortfallReasonIndex ?: return
        _uiState.update {
            it.copy(
                shortfallReasonIndex = null,
                lastShortfallReason = reason ?: it.lastShortfallReason  // bei null bleibt der zuletzt gewaehlte Grund stehen
            )
        }
        if (reason != null) persistShortfall(index, clear = false, reason = reason)
    }

    /** Fehlbestand-Grund-Dialog abbrechen. */
    fun dismissShortfallReason() {
        _uiState.update { it.copy(shortfallReasonIndex = null) }
    }

    /**
     * Stellt den Auftrag im Backend zurueck und ruft danach [onDone] auf.
     */
    fun standDownOrder(onDone: () -> Unit) {
        val orderId = _uiState.value.orderId ?: return
        viewModelScope.launch {
            _uiState.update { it.copy(standDownBusy = true, standDownError = null) }
            try {
                api.packReleaseOrder(orderId, MdeReleaseRequest(true))
                _uiState.update { it.copy(standDownBusy = false, message = "Auftrag zurueckgestellt") }
                // Called only after the request returns without an exception. On failure the
                // caller stays and standDownError is shown.
                onDone()
            } catch (e: Exception) {
                _uiState.update { it.copy(standDownBusy = false, standDownError = "Zuruekstellen fehlgeschlagen: ${e.message}") }
            }
        }
    }

    /** Sperr-Hinweis schliessen. */
    fun dismissLockPrompt() {
        _uiState.update { it.copy(lockPrompt = null) }
    }

    /** Lock-Konflikt-Hinweis: den gesperrten Auftrag uebernehmen und oeffnen. */
    fun takeoverOrder() {
        // The order id is taken before the prompt is cleared in the next step.
        val orderId = _uiState.value.lockPrompt?.orderId ?: return
        _uiState.update { it.copy(lockPrompt = null) }
        openOrder(orderId, takeover = true)
    }

    /** Fehlbestand-Bestaetigungs-Dialog abbrechen. */
    fun dismissShortfallConfirm() {
        _uiState.update { it.copy(shortfallConfirmIndex = null, shortfallConfirmCode = null) }
    }

    /**
     * Nimmt den Fehlbestand der bestaetigten Position zurueck, loescht ihn im Backend und
     * verarbeitet einen gepufferten Scan anschliessend erneut.
     */
    fun confirmShortfallOverride() {
        val s = _uiState.value
        val index = s.shortfallConfirmIndex ?: return
        // Captured before the update, which resets shortfallConfirmCode to null.
        val pendingCode = s.shortfallConfirmCode
        _uiState.update { state ->
            val updated = state.items.toMutableList()
            val row = updated.getOrNull(index) ?: return@update state
            updated[index] = row.copy(
                dto = row.dto.copy(shortfallQuantity = null),
                errored = false
            )
            state.copy(
                shortfallConfirmIndex = null, shortfallConfirmCode = null,
                message = "Fehlbestand zurückgenommen — bitte weiter scannen", items = updated
            )
        }
        // The row is reset locally first. persistShortfall runs in a coroutine, so the buffered
        // scan below is handled before the backend answers.
        persistShortfall(index, clear = true)
        // ein gepufferter Scan, der den Dialog ausgeloest hat, wird danach normal verarbeitet
        if (!pendingCode.isNullOrBlank()) onScan(pendingCode)
    }

    /** Setzt oder loescht ([clear]) den Fehlbestand der Position im Backend und uebernimmt die Antwort. */
    private fun persistShortfall(index: Int, clear: Boolean, reason: String? = null) {
        // With no row at this index or no open order, nothing is sent.
        val articleId = _uiState.value.items.getOrNull(index)?.dto?.articleId ?: return
        val orderId = _uiState.value.orderId ?: return
        viewModelScope.launch {
            try {
                val res = api.packSetShortfall(orderId, MdeShortfallRequest(articleId, clear, reason))
                val qty = res.body()?.shortfallQuantity
                // If the response is unsuccessful or an exception is swallowed, the row keeps its
                // local value.
                if (res.isSuccessful) {
                    val uebernommen = res.body()?.reason
                    _uiState.update { state ->
                        val list = state.items.toMutableList()
                        // The row is looked up again after the request, since items may have
                        // changed in the meantime.
                        val row = list.getOrNull(index) ?: return@update state
                        // The label comes from the loaded catalog. If the catalog is empty or
                        // lacks the key, the label stays null while the reason key is still
                        // stored.
                        val label = state.shortfallReasons.firstOrNull { it.key == uebernommen }?.label
                        list[index] = row.copy(
                            dto = row.dto.copy(
                                shortfallQuantity = qty,
                                shortfallReason = if (clear) null else uebernommen,
                                shortfallReasonLabel = if (clear) null else label
                            )
                        )
                        state.copy(items = list)
                    }
                }
            } catch (_: Exception) { }
        }
    }

}
