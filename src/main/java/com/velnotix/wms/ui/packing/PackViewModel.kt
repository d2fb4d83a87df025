package com.velnotix.wms.ui.packing

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velnotix.wms.data.ApiErrorText
import com.velnotix.wms.data.ScannerKeyEventCollector
import com.velnotix.wms.data.SoundFeedback
import com.velnotix.wms.data.WarehouseRepository
import com.velnotix.wms.data.db.PendingPackCompletionDao
import com.velnotix.wms.data.printing.LabelPrinter
import dagger.hilt.android.qualifiers.ApplicationContext
import de.velnotix.shared.scanner.BarcodeScanner
import de.velnotix.shared.scanner.ScanResult
import de.velnotix.shared.wawi.WaWiApiService
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject
import retrofit2.Response

@dagger.hilt.android.lifecycle.HiltViewModel
class PackViewModel @Inject constructor(
    private val scanner: BarcodeScanner,
    private val scannerKeys: ScannerKeyEventCollector,
    private val api: WaWiApiService,
    private val sounds: SoundFeedback,
    private val warehouseRepository: WarehouseRepository,
    private val pendingCompletions: PendingPackCompletionDao,
    private val labelPrinter: LabelPrinter,
    @ApplicationContext private val context: Context,
) : ViewModel() {

    private val _uiState = MutableStateFlow(
        PackUiState(
            filter = loadFilter(),
        )
    )
    val uiState: StateFlow<PackUiState> = _uiState.asStateFlow()

    init {
        // Only successful scans are forwarded; both scanner sources feed the same onScan.
        scanner.scanResults
            .onEach { result ->
                if (result is ScanResult.Success) {
                    onScan(result.barcode)
                }
            }
            .launchIn(viewModelScope)

        scannerKeys.scans
            .onEach { barcode -> onScan(barcode) }
            .launchIn(viewModelScope)

        loadFilterOptions()
    }

    /**
     * Server-Hinweis (httpStatus + body) in lesbaren Text. Ein Code wird lokal
     * uebersetzt. Ein unbekannter maschinenlesbarer Code wird NIE roh gezeigt
     * (sonst stuende z. B. „no_stock_at_location" statt einer verstaendlichen
     * Meldung in der Oberflaeche) — die naechste lesbare Quelle gewinnt:
     * Server-`message`, dann `error`, dann Roh-Body, dann der generische
     * [fallback].
     */
    private fun <T> serverText(resp: Response<T>, bodyError: String?, fallback: String): String {
        if (resp.isSuccessful) {
            // On a 2xx response with success != true, the body's error text is used unchanged,
            // without code translation; blank or null falls back.
            return bodyError?.takeIf { it.isNotBlank() } ?: fallback
        }
        // The error body is a one-shot stream and reading it can throw; a failed read is handled
        // like an empty body.
        val raw = try {
            resp.errorBody()?.string()
        } catch (e: Exception) {
            null
        }
        // A non-JSON or blank body gives null here, so steps 1 and 2 are skipped and only the raw
        // text or the fallback remains.
        val json = raw?.takeIf { it.isNotBlank() }?.let { runCatching { JSONObject(it) }.getOrNull() }
        // 1) Klartext des Servers (`message`) bevorzugen.
        json?.optString("message")?.takeIf { it.isNotBlank() }?.let { return it }
        // 2) Maschinencode → wenn lokal bekannt, uebersetzen; sonst NICHT roh zeigen.
        val code = json?.optString("code")?.takeIf { it.isNotBlank() }
            ?: json?.optString("error")?.takeIf { it.isNotBlank() }
        code?.let { c ->
            plainTextForCode(c)?.let { return it }
            // A known code is translated first. An unknown value is shown as is only if it does
            // not look like a code, so "pack_locked" is translated, "foo_bar" falls through, and
            // "Zugriff verweigert" is shown.
            if (!looksLikeCode(c)) return c // `error` war schon Klartext
        }
        // 3) Unbekannter/leerer Body → generische, verstaendliche Meldung.
        raw?.takeIf { it.isNotBlank() }?.let { return ApiErrorText.from(it, resp.code()) }
        // Only reached when the error body is empty or unreadable, e.g. "Aufträge konnten nicht
        // geladen werden (HTTP 503)".
        return "$fallback (HTTP ${resp.code()})"
    }

    /** Lesbarer Text fuer bekannte Verpack-Sperr-/Fehlercodes; sonst null. */
    private fun plainTextForCode(code: String): String? = when (code) {
        "no_stock_at_location" ->
            "Am bestätigten Lagerplatz führt das System keinen Bestand mehr."
        "pack_locked" ->
            "Dieser Auftrag wird gerade von jemand anderem verpackt."
        "device_token_required" ->
            "Gerät ist nicht angemeldet — bitte Anmeldung erneuern."
        "stocktake_blocking" ->
            "Lagerplätze dieses Auftrags sind in einer laufenden Inventur gesperrt — Verpacken ist erst danach möglich."
        else -> null
    }

    /**
     * At least one underscore is required: "no_stock_at_location" and "x_1" match, while single
     * words like "timeout" or anything with capitals or spaces do not, so those are treated as
     * readable text.
     */
    private fun looksLikeCode(text: String): Boolean = text.matches(Regex("^[a-z0-9]+(_[a-z0-9]+)+$"))

    // Laedt die verpackbaren Auftraege mit aktuellem Filter und Suchbegriff.
    fun loadPackableOrders() {
        // A second call is dropped while loadingOrders is set; the flag itself is set inside the
        // launched coroutine.
        if (_uiState.value.loadingOrders) return
        val f = _uiState.value.filter
        // A blank or whitespace-only query is sent as null, so no search is applied.
        val search = _uiState.value.searchQuery.trim().takeIf { it.isNotBlank() }
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    loadingOrders = true,
                    errorMessage = null,
                )
            }
            try {
                // An empty shipping method set is sent as null; otherwise the ids are
                // comma-joined, e.g. {3, 7} becomes "3,7".
                val resp = api.getMdePackOrders(
                    warehouseId = warehouseRepository.getActiveWarehouseId(),
                    mode = f.mode.apiValue,
                    shippingMethodIds = f.shippingMethodIds.takeIf { it.isNotEmpty() }?.joinToString(","),
                    carrierType = f.carrierType,
                    channel = f.channel,
                    search = search,
                )
                val body = resp.body()
                if (resp.isSuccessful && body?.success == true) {
                    _uiState.update {
                        it.copy(
                            loadingOrders = false,
                            orders = body.orders,
                            interruptedCount = body.interruptedCount,
                        )
                    }
                } else {
                    _uiState.update {
                        it.copy(
                            loadingOrders = false,
                            errorMessage = serverText(resp, body?.error, "Aufträge konnten nicht geladen werden"),
                        )
                    }
                }
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(
                        loadingOrders = false,
                        errorMessage = e.message ?: "Netzwerkfehler",
                    )
                }
            }
        }
    }

    /**
     * Runs once from init; on failure the option lists keep their previous values.
     */
    private fun loadFilterOptions() {
        viewModelScope.launch {
            try {
                val resp = api.getMdePackFilterOptions()
                val body = resp.body()
                if (resp.isSuccessful && body?.success == true) {
                    _uiState.update {
                        it.copy(
                            shippingMethodOptions = body.shippingMethods,
                            channelOptions = body.channels,
                        )
                    }
                }
            } catch (_: Exception) {
                // Fehler beim Laden der Filteroptionen werden ignoriert.
            }
        }
    }

    fun openFilterSheet() = _uiState.update { it.copy(showFilterSheet = true) }
}
