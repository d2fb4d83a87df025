/*
 * Runs the packing screen end to end: it loads a filtered queue of packable orders, opens one
 * order into per-line pack state, and turns barcode scans and manual taps into counted units. Each
 * count increase is booked on the server before it is shown locally. It also builds packages, lets
 * the operator choose packaging and shipping method, completes the shipment and prints the labels.
 * All screen state is one immutable PackUiState held in _uiState. Public methods read a snapshot
 * of it and launch viewModelScope coroutines that write results back through update. Scans enter
 * through onScan, which routes them by the current step. Completion is first recorded in a local
 * pending table so that PackCompletionWorker can finish it after a network or gateway failure.
 */
package com.velnotix.wms.ui.packing

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.util.Base64
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velnotix.wms.data.ApiErrorText
import com.velnotix.wms.data.ScannerKeyEventCollector
import com.velnotix.wms.data.SoundFeedback
import com.velnotix.wms.data.WarehouseRepository
import com.velnotix.wms.data.db.PendingPackCompletion
import com.velnotix.wms.data.db.PendingPackCompletionDao
import com.velnotix.wms.data.printing.LabelPrinter
import com.velnotix.wms.work.PackCompletionWorker
import dagger.hilt.android.qualifiers.ApplicationContext
import de.velnotix.shared.printing.BitmapZplEncoder
import de.velnotix.shared.scanner.BarcodeScanner
import de.velnotix.shared.scanner.ScanResult
import de.velnotix.shared.wawi.MdeExpiryLotDto
import de.velnotix.shared.wawi.MdeLocationEmptyRequest
import de.velnotix.shared.wawi.MdePackAddPackageRequest
import de.velnotix.shared.wawi.MdePackCompleteResponse
import de.velnotix.shared.wawi.MdePackDraftPackageDto
import de.velnotix.shared.wawi.MdePackMergeRequest
import de.velnotix.shared.wawi.MdePackNonCollectableGroupDto
import de.velnotix.shared.wawi.MdePackPackageItemDto
import de.velnotix.shared.wawi.MdePackPackagingOptionDto
import de.velnotix.shared.wawi.MdePackPhotoRefDto
import de.velnotix.shared.wawi.MdePackScanRequest
import de.velnotix.shared.wawi.MdePackShippingMethodDto
import de.velnotix.shared.wawi.MdePickStepDto
import de.velnotix.shared.wawi.MdeReleaseRequest
import de.velnotix.shared.wawi.MdeShortfallRequest
import de.velnotix.shared.wawi.MdeStockCorrectionRequest
import de.velnotix.shared.wawi.WaWiApiService
import de.velnotix.shared.wawi.net.retryOnGatewayTimeout
import java.io.File
import java.util.LinkedHashMap
import java.util.Locale
import java.util.UUID
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Response

/**
 * Hilt provides every dependency. The application context is used for the filter
 * SharedPreferences, the cache directory that holds temporary label PDFs, and starting
 * PackCompletionWorker. The DAO stores completions that have not yet been confirmed by the server.
 */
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

    /**
     * The initial state already carries the queue filter saved in SharedPreferences. loadFilter
     * runs while this property is initialised, which works because it only needs the context
     * constructor property, and that is assigned before any class body initialiser.
     */
    private val _uiState = MutableStateFlow(
        PackUiState(
            filter = loadFilter(),
        )
    )
    /**
     * Callers get a read-only view. Every change goes through _uiState.update, which replaces the
     * whole PackUiState, so the UI always sees a consistent snapshot.
     */
    val uiState: StateFlow<PackUiState> = _uiState.asStateFlow()

    /**
     * Two scan sources feed the same onScan and run for the whole ViewModel lifetime in
     * viewModelScope. Filter options are fetched once here. The order list itself is fetched only
     * by loadPackableOrders.
     */
    init {
        scanner.scanResults
            .onEach { result ->
                if (result is ScanResult.Success) {
                    // Non-success scanner results are dropped silently. onScan decides what the
                    // code means from the step that is current at that moment.
                    onScan(result.barcode)
                }
            }
            .launchIn(viewModelScope)

        // This collector delivers plain barcode strings with no success wrapper, so every value it
        // emits is treated as a scan.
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
        // A successful HTTP status with success=false in the body lands here. The body's error
        // text is used if it is non-blank, otherwise the fallback. For example, a 200 response
        // with error "" yields the fallback with no HTTP code appended.
        if (resp.isSuccessful) {
            return bodyError?.takeIf { it.isNotBlank() } ?: fallback
        }
        // The error body of a response can be consumed only once, so it is read into raw a single
        // time. Any read failure is treated as no body.
        val raw = try {
            resp.errorBody()?.string()
        } catch (e: Exception) {
            null
        }
        // Only a non-blank body is parsed. A body that is not JSON, such as a gateway HTML page,
        // leaves json null but keeps raw for the generic step 3.
        val json = raw?.takeIf { it.isNotBlank() }?.let { runCatching { JSONObject(it) }.getOrNull() }
        // 1) Klartext des Servers (`message`) bevorzugen.
        json?.optString("message")?.takeIf { it.isNotBlank() }?.let { return it }
        // 2) Maschinencode → wenn lokal bekannt, uebersetzen; sonst NICHT roh zeigen.
        val code = json?.optString("code")?.takeIf { it.isNotBlank() }
            ?: json?.optString("error")?.takeIf { it.isNotBlank() }
        // Examples: {"error":"pack_locked"} returns the local German text. {"error":"Auftrag
        // gesperrt"} does not look like a code and is returned as it is. {"code":"foo_bar"} is
        // unknown and code-shaped, so it falls through to ApiErrorText built from the raw body.
        code?.let { c ->
            plainTextForCode(c)?.let { return it }
            if (!looksLikeCode(c)) return c // `error` war schon Klartext
        }
        // 3) Unbekannter/leerer Body → generische, verstaendliche Meldung.
        raw?.takeIf { it.isNotBlank() }?.let { return ApiErrorText.from(it, resp.code()) }
        // Reached only when the error body is empty or could not be read. For example, an empty
        // 500 response with fallback "Positionen konnten nicht geladen werden" gives "Positionen
        // konnten nicht geladen werden (HTTP 500)".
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
     * The text must be lowercase letters or digits in at least two parts joined by underscores.
     * "pack_locked" and "err_404_x" match. "locked" has no underscore and "Pack_Locked" has
     * capitals, so neither matches and both are treated as readable text.
     */
    private fun looksLikeCode(text: String): Boolean = text.matches(Regex("^[a-z0-9]+(_[a-z0-9]+)+$"))

    /**
     * Holds the order-list load in flight so that a later call, for example after a filter change,
     * can cancel it before starting the next one.
     */
    private var ordersJob: Job? = null

    // Laedt die verpackbaren Auftraege mit aktuellem Filter und Suchbegriff.
    fun loadPackableOrders() {
        // A second call cancels a running load and starts over; the flag itself is set inside the
        // launched coroutine.
        ordersJob?.cancel()
        // Filter and search are captured before the launch, so typing after the call does not
        // change this request. A blank or whitespace-only search is sent as null.
        val f = _uiState.value.filter
        val search = _uiState.value.searchQuery.trim().takeIf { it.isNotBlank() }
        // The coroutine sets loadingOrders and clears any old error first, so the list shows a
        // spinner and not the previous error while the request runs.
        ordersJob = viewModelScope.launch {
            _uiState.update {
                it.copy(
                    loadingOrders = true,
                    error = null,
                )
            }
            try {
                // The selected shipping-method ids are sent as one comma-separated string, for
                // example {"a","b"} becomes "a,b". An empty selection is sent as null and not as
                // an empty string.
                val resp = api.getMdePackOrders(
                    warehouseId = warehouseRepository.getActiveWarehouseId(),
                    mode = f.mode.apiValue,
                    shippingMethodIds = f.shippingMethodIds.takeIf { it.isNotEmpty() }?.joinToString(","),
                    carrierType = f.carrierType,
                    channel = f.channel,
                    search = search,
                )
                val body = resp.body()
                // Both the HTTP status and the body's own success flag must hold. Any other
                // combination shows an error and keeps the previous order list.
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
                            error = serverText(resp, body?.error, "Aufträge konnten nicht geladen werden"),
                        )
                    }
                }
            } catch (e: Exception) {
                // Cancellation is rethrown so that a load cancelled by a newer call does not write
                // loadingOrders=false or an error over the newer load's state.
                if (e is CancellationException) throw e
                _uiState.update {
                    it.copy(
                        loadingOrders = false,
                        error = e.message ?: "Netzwerkfehler",
                    )
                }
            }
        }
    }

    /**
     * Runs once from init. On failure the shipping methods and channels keep their PackUiState
     * defaults, and the filter sheet simply offers fewer choices.
     */
    private fun loadFilterOptions() {
        viewModelScope.launch {
            try {
                val resp = api.getMdePackFilterOptions()
                val body = resp.body()
                if (resp.isSuccessful && body?.success == true) {
                    _uiState.update {
                        it.copy(
                            shippingMethods = body.shippingMethods,
                            channels = body.channels,
                        )
                    }
                }
            } catch (_: Exception) {
                // Fehler beim Laden der Filteroptionen werden ignoriert.
            }
        }
    }

    /**
     * Only toggles sheet visibility. Filter changes made in the sheet go through applyFilter and
     * take effect at once.
     */
    fun openFilterSheet() = _uiState.update { it.copy(filterSheetOpen = true) }

    fun closeFilterSheet() {
        _uiState.update { it.copy(filterSheetOpen = false) }
    }

    /**
     * Every filter setter builds a changed copy of the current filter and hands it to applyFilter,
     * which saves it, publishes it and reloads the list.
     */
    fun setQueueMode(mode: PackQueueMode) = applyFilter(_uiState.value.filter.copy(mode = mode))
    fun toggleShippingMethod(id: String) {
        val current = _uiState.value.filter.shippingMethodIds
        // Set toggle: with {"a","b"}, toggling "a" gives {"b"} and toggling "c" gives
        // {"a","b","c"}.
        val updated = if (id in current) current - id else current + id
        applyFilter(_uiState.value.filter.copy(shippingMethodIds = updated))
    }
    fun setCarrierTypeFilter(type: String?) = applyFilter(_uiState.value.filter.copy(carrierType = type))
    fun setChannelFilter(channel: String?) = applyFilter(_uiState.value.filter.copy(channel = channel))
    /**
     * Resetting clears shipping methods, carrier type and channel but keeps the queue mode. For
     * example, PICKED with two methods selected becomes PICKED with none.
     */
    fun resetFilter() = applyFilter(PackFilter(mode = _uiState.value.filter.mode))

    /**
     * The order matters. The state must hold the new filter before loadPackableOrders runs,
     * because that method reads the filter from _uiState.value and not from this parameter.
     */
    private fun applyFilter(filter: PackFilter) {
        saveFilter(filter)
        _uiState.update { it.copy(filter = filter) }
        loadPackableOrders()
    }

    /**
     * Only stores the text. No request is made until submitSearch or clearSearch.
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

    /**
     * Opening an order runs in stages: shortfall reasons start loading in parallel, line items are
     * fetched, carriers are fetched on a best-effort basis, shipping defaults are derived, and a
     * single update switches the screen to PACKING.
     */
    fun openOrder(orderId: String, takeover: Boolean) {
        loadShortfallReasons()
        viewModelScope.launch {
            _uiState.update { it.copy(busy = true, error = null, lockPrompt = null) }
            try {
                // takeover nur als true mitsenden, sonst weglassen.
                val itemsResp = api.getMdePackItems(
                    orderId, warehouseRepository.getActiveWarehouseId(), takeover.takeIf { it },
                )
                // Every later derivation reads from itemsBody. After the success check below it is
                // known to be non-null.
                val itemsBody = itemsResp.body()
                if (!itemsResp.isSuccessful || itemsBody?.success != true) {
                    // When the failed response carries lock information, a lock prompt is shown
                    // instead of an error. The prompt keeps the order id so that takeoverOrder can
                    // reopen the order with takeover=true.
                    val lock = itemsResp.lockedInfo()
                    if (lock != null) {
                        _uiState.update { it.copy(busy = false, lockPrompt = lock.copy(orderId = orderId)) }
                        return@launch
                    }
                    _uiState.update { it.copy(busy = false, error = serverText(itemsResp, itemsBody?.error, "Positionen konnten nicht geladen werden")) }
                    return@launch
                }
                // A carrier request that fails or throws does not stop the order from opening. It
                // only leaves the carrier list empty and nothing preselected.
                val carrierResp = try { api.getMdePackCarriers() } catch (_: Exception) { null }
                val carriers = carrierResp?.takeIf { it.isSuccessful }?.body()?.takeIf { it.success }?.carriers ?: emptyList()

                // Versandart gegen die angezeigte Liste validieren.
                val knownMethods = itemsBody.shippingMethods
                // The order's shipping method is kept only if it is in the list shown, compared
                // without regard to case. An unknown id becomes null, and complete() then asks the
                // operator to choose one whenever the list is not empty.
                val shippingId = itemsBody.shippingMethodId
                    ?.takeIf { id -> knownMethods.any { it.id.equals(id, ignoreCase = true) } }
                val method = knownMethods.firstOrNull { it.id.equals(shippingId, ignoreCase = true) }
                // The carrier hint comes from the matched shipping method, or from the order's own
                // carrierHint when there is no matched method.
                val hint = method?.carrier ?: itemsBody.carrierHint
                // A carrier is preselected only if one in the list has exactly the hinted name.
                // This comparison is case-sensitive, unlike the shipping-method match above.
                val preselect = carriers.firstOrNull { it.carrier == hint }?.carrier
                val expected = itemsBody.expectedWeightKg
                // Ship mode precedence: the matched method's carrierType decides first, then the
                // server's suggestedShipMode, and PARCEL is the default. A method with carrierType
                // "freight" gives FREIGHT even if the suggestion says otherwise.
                val initialShipMode = when {
                    method != null -> if (method.carrierType == "freight") ShipMode.FREIGHT else ShipMode.PARCEL
                    itemsBody.suggestedShipMode == "freight" -> ShipMode.FREIGHT
                    else -> ShipMode.PARCEL
                }

                // Fertige Packstücke aus einem früheren Vorgang; ein offener Entwurf
                // wird als offener Karton fortgesetzt.
                val drafts = itemsBody.draftPackages.filter { !it.isOpen }
                // Only the first draft flagged as open is resumed. Its items become currentQty of
                // the lines, while closed drafts become finished packages whose quantities go into
                // packedQty.
                val resumed = itemsBody.draftPackages.firstOrNull { it.isOpen }
                // Im offenen Karton bereits gepackte Mengen je Artikel.
                val openCartonQtyByArticle = resumed?.items.orEmpty().groupBy { it.articleId.lowercase() }
                    .mapValues { e -> e.value.sumOf { it.quantity } }
                // Mengen je Artikel in fertigen Packstücken.
                val packedByArticle = packedQuantities(drafts)

                // Geführter Ablauf: erste noch offene Position.
                val guided = itemsBody.guidedPacking
                // Lines are keyed by lowercased article id. A line with no article id gets a null
                // key and starts with 0 packed and 0 current.
                val states = itemsBody.items.map {
                    val key = it.articleId?.lowercase()
                    PackItemState(it, packedQty = packedByArticle[key] ?: 0, currentQty = openCartonQtyByArticle[key] ?: 0)
                }
                // Guided packing starts on the first line that is not done. The index is -1 when
                // guided packing is off or when every line is already done.
                val firstOpen = if (guided) states.indexOfFirst { !it.done } else -1
                // Startmenge der ersten offenen Position, sonst 1.
                val startQty = if (firstOpen >= 0) openQuantityOf(states[firstOpen]) else 1

                // This one update sets up the whole pack session, so the UI never shows a
                // half-loaded order. The active location and package photos are reset, so each
                // order starts with a fresh location scan and no photos.
                _uiState.update {
                    it.copy(
                        step = PackStep.PACKING,
                        busy = false, error = null, orderId = orderId,
                        orderNumber = itemsBody.orderNumber, recipient = itemsBody.recipient,
                        items = states,
                        nonCollectable = itemsBody.nonCollectable,
                        crates = itemsBody.crates,
                        carriers = carriers, selectedCarrier = preselect,
                        shipMethods = knownMethods,
                        selectedShipMethodId = shippingId,
                        orderShipMethodName = itemsBody.shippingMethodName,
                        packagingOptions = itemsBody.packagingOptions,
                        packagingLabels = itemsBody.packagingLabels,
                        packagingKind = vorgabeArt(method, itemsBody.packagingOptions),
                        packagingId = vorgabeMittel(method, itemsBody.packagingOptions),
                        weightInput = if (expected > 0.0) formatKg(expected) else "",
                        expectedWeightKg = expected,
                        packages = drafts,
                        currentWeightInput = resumed?.weightKg?.takeIf { w -> w > 0.0 }?.let { w -> formatKg(w) } ?: "",
                        shipMode = initialShipMode,
                        message = when {
                            // Examples of the resume message: two finished drafts plus an open
                            // carton of 3 units gives "Fortgesetzt: 2 Packstück(e) fertig, 3 Stk.
                            // im offenen Karton". No drafts at all gives no message.
                            resumed != null && drafts.isNotEmpty() ->
                                "Fortgesetzt: ${drafts.size} Packstück(e) fertig, ${resumed.unitCount} Stk. im offenen Karton"
                            resumed != null -> "Fortgesetzt: ${resumed.unitCount} Stk. im offenen Karton"
                            drafts.isNotEmpty() -> "${drafts.size} Packstück(e) aus einem früheren Vorgang übernommen"
                            else -> null
                        },
                        // Server-Flags übernehmen.
                        directPacking = itemsBody.directPacking,
                        allowPartialShipment = itemsBody.allowPartialShipment,
                        allowManualQuantity = itemsBody.allowManualQuantity,
                        requireLocationScan = itemsBody.requireLocationScan,
                        usesStorageLocations = itemsBody.usesStorageLocations,
                        activeLocationCode = null,
                        quantityEntry = itemsBody.quantityEntry,
                        quantityPrefill = itemsBody.quantityPrefill,
                        confirmScan = itemsBody.confirmScan,
                        photoMode = itemsBody.photoMode,
                        photoSlots = itemsBody.photoSlots,
                        photoAllowExtra = itemsBody.photoAllowExtra,
                        photoMax = itemsBody.photoMax,
                        packagePhotos = emptyList(),
                        guidedPacking = guided,
                        currentIndex = firstOpen,
                        quantityInput = startQty,
                        expirySelectionMode = itemsBody.expirySelectionMode,
                    )
                }
            } catch (e: Exception) {
                // On failure the step is left unchanged, so the operator stays on the order list
                // and sees the error.
                _uiState.update { it.copy(busy = false, error = e.message ?: "Netzwerkfehler") }
            }
        }
    }

    /** Summiert die gepackten Mengen je Artikel (Artikel-ID klein geschrieben) über alle Pakete. */
    private fun packedQuantities(drafts: List<MdePackDraftPackageDto>): Map<String, Int> {
        // Counts are summed per lowercased article id across all closed drafts. For example, "ABC"
        // with 2 in one draft and "abc" with 3 in another gives abc → 5. The LinkedHashMap keeps
        // the order in which articles first appear.
        val out = LinkedHashMap<String, Int>()
        for (draft in drafts) {
            for (item in draft.items) {
                val key = item.articleId.lowercase(Locale.ROOT)
                out[key] = (out[key] ?: 0) + item.quantity
            }
        }
        return out
    }

    /**
     * Verlässt den aktiven Auftrag: die schon gepackten Mengen werden vorher als Zwischenstand
     * gesichert, danach geht es zurück zur Auftragsliste. Schlägt das Sichern fehl, bleibt der
     * Auftrag offen und ein Fehler wird angezeigt.
     */
    fun leaveOrderKeepingProgress() {
        // The values are read from a snapshot taken before the request, so any counts made while
        // the save is running are not part of the saved carton.
        val s = _uiState.value
        val orderId = s.orderId
        // With no open order there is nothing to save, so the method goes straight back to the
        // list.
        if (orderId == null) {
            backToList()
            return
        }
        // Only lines with units in the current carton are sent. Lines without an article id are
        // skipped because toPackageItems needs one.
        val openItems: List<MdePackPackageItemDto> = s.items
            .filter { it.currentQty > 0 }
            .flatMap { state -> state.dto.articleId?.let { state.toPackageItems(it) } ?: emptyList() }
        viewModelScope.launch {
            try {
                // The carton is sent with open = true. openOrder later resumes a draft flagged
                // isOpen as the open carton, restoring its units as currentQty.
                val resp = api.addMdePackPackage(
                    orderId,
                    MdePackAddPackageRequest(
                        weightKg = s.currentWeightInput.toDoubleOrNull(),
                        items = openItems,
                        open = true,
                        cartonTypeId = s.packagingId,
                        packageKind = s.packagingKind,
                    ),
                )
                // When the save fails the order stays open with its local counts, so the operator
                // can try to leave again.
                if (!resp.isSuccessful || resp.body()?.success != true) {
                    _uiState.update { it.copy(error = serverText(resp, resp.body()?.error, "Zwischenstand nicht gesichert")) }
                    return@launch
                }
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(error = "Zwischenstand nicht gesichert (${e.message ?: "Netzwerkfehler"}) — bitte erneut versuchen")
                }
                return@launch
            }
            // The screen leaves the order only after the save succeeded.
            backToList()
        }
    }

    /** Zurück zur Auftragsliste; nur Liste, Filter, Transportarten und Kanäle bleiben erhalten. */
    fun backToList() {
        // The whole state is replaced with a fresh PackUiState. Every per-order field, including
        // items, packages, dialogs, step and messages, goes back to its default, and only the list
        // data and filter carry over.
        _uiState.update {
            PackUiState(
                orders = it.orders,
                shippingMethods = it.shippingMethods,
                channels = it.channels,
                filter = it.filter,
            )
        }
        loadPackableOrders()
    }

    /**
     * Leitet einen Scan je nach Schritt weiter: Auftragsliste → Auftragssuche,
     * Packmaske → Artikelscan.
     */
    fun onScan(code: String) {
        // Scans on the package overview, packaging, submitting and done steps are ignored.
        when (_uiState.value.step) {
            PackStep.SELECT -> onOrderScan(code)
            PackStep.PACKING -> onItemScan(code)
            else -> Unit
        }
    }

    /** Scan in der Auftragsliste: nach Auftragsnummer oder Artikelnummer suchen und öffnen. */
    private fun onOrderScan(code: String) {
        // Codes that are blank after trimming are dropped before any request or sound.
        val needle = code.trim()
        if (needle.isEmpty()) return
        viewModelScope.launch {
            // The scanned code is written into the search field, so the list shows what it was
            // filtered by.
            _uiState.update { it.copy(loadingOrders = true, error = null, searchQuery = needle) }
            try {
                val warehouseId = warehouseRepository.getActiveWarehouseId()
                // Suche ohne den Status-Filter der Liste.
                val resp = api.getMdePackOrders(
                    warehouseId = warehouseId, search = needle,
                )
                val body = resp.body()
                // An error here plays the error sound and keeps the list shown before the scan.
                if (!resp.isSuccessful || body?.success != true) {
                    sounds.error()
                    _uiState.update { it.copy(loadingOrders = false, error = serverText(resp, body?.error, "Aufträge konnten nicht geladen werden")) }
                    return@launch
                }
                val orders = body?.orders ?: emptyList()
                _uiState.update { it.copy(loadingOrders = false, orders = orders) }
                when {
                    // Exactly one hit opens that order directly, without takeover. openOrder
                    // starts its own coroutine, so this one finishes right away.
                    orders.size == 1 -> {
                        sounds.scanSuccess()
                        openOrder(orders.first().orderId, takeover = false)
                    }
                    // No hit leaves an empty list and an error naming the scanned code.
                    orders.isEmpty() -> {
                        sounds.error()
                        _uiState.update {
                            it.copy(error = "Kein packbarer Auftrag mit Nummer oder Artikel \"$needle\"")
                        }
                    }
                    else -> {
                        sounds.scanSuccess()
                        // Treffer über einen Artikel: Hinweis, den Auftrag anzutippen.
                        val hitByItem = orders.any { it.matchedItem != null }
                        val hint = if (hitByItem) "Auftrag antippen" else "Treffer"
                        _uiState.update {
                            it.copy(
                                message = "${orders.size} Treffer zu \"$needle\" — $hint",
                            )
                        }
                    }
                }
            } catch (e: Exception) {
                sounds.error()
                _uiState.update { it.copy(loadingOrders = false, error = e.message ?: "Netzwerkfehler") }
            }
        }
    }

    // -------------------------------------------------------- Scan-Annahme
    // Jeder Scan wird auf Artikel, passende Einheit, Lagerplatz und Check-in geprueft;
    // passt etwas nicht, gibt es einen Hinweis statt einer Buchung.

    private fun onItemScan(code: String) {
        // Every check below reads this one snapshot. Changes go through update and, for bookings,
        // through countScan, applyCount and bookAndCount.
        val s = _uiState.value
        // 1. EINHEIT des Auftrags zum Code finden (ganzer Auftrag, nicht nur der Platz).
        val hit = s.items.withIndex().firstNotNullOfOrNull { (i, it) -> it.matchUnit(code)?.let { i to it } }
        // An unknown code is tried in a fixed order: first as a location while a location scan is
        // pending, then as the next serial number of the first line still missing serials, and
        // only then reported as not part of the order.
        if (hit == null) {
            // Kein Artikel im Auftrag. Im "Lagerplatz scannen"-Zustand darf der Code
            // stattdessen den Platz quittieren.
            if (s.locationScanPending && tryConfirmLocation(code)) return
            // Otherwise a line still waiting for serial numbers takes the code as its next serial.
            val serialIdx = s.items.indexOfFirst { it.serialsMissing > 0 }
            if (serialIdx >= 0) { addSerial(serialIdx, code); return }
            sounds.error(); _uiState.update { it.copy(error = "Artikel nicht in diesem Auftrag: $code") }; return
        }
        // From here on idx and unit identify the scanned line and the unit it was scanned in.
        val (idx, unit) = hit
        val item = s.items[idx]
        // Bereits komplett gepackt → klare Meldung statt Doppelverbuchung.
        if (item.done) {
            // Als nicht verfuegbar markierter Artikel: Markierung aufheben und normal weiter pruefen.
            if (item.unavailable) {
                // A line that is done because it was marked unavailable is un-marked and then goes
                // through the normal checks. getOrNull is used because the list inside update may
                // differ from the snapshot.
                _uiState.update { st ->
                    val list = st.items.toMutableList()
                    st.items.getOrNull(idx)?.let { list[idx] = it.copy(unavailable = false) }
                    st.copy(error = null, items = list)
                }
            } else if (!item.hasShortfall) {
                // A line that is done with no shortfall only gets a message with its doneReason.
                // Nothing is booked or counted.
                sounds.error(); _uiState.update { it.copy(message = "${item.dto.name ?: item.dto.sku}: ${item.doneReason}") }; return
            }
            // Artikel mit Fehlmenge: weiter zur Lagerplatz-Logik unten, Nachbuchung erlauben.
        }

        // 2. Lagerplatz-GATE: im Platz-Modus muss der Artikel auf dem aktuell
        // aktiven Lagerplatz liegen.
        if (s.locationCheckActive) {
            // Location gate: with the gate active, every article scan needs an active location,
            // and the article must lie there.
            val active = s.activeLocationCode
            // No active location yet means the scan is refused with a hint naming the line's
            // storage location, when it has one.
            if (active == null) { sounds.error(); _uiState.update { it.copy(error = "Bitte zuerst den Lagerplatz scannen${item.dto.storageLocation?.let { " — erwartet: $it" } ?: ""}") }; return }
            if (!item.matchesLocation(active)) {
                sounds.error()
                // The expected location in the hint is the line's first storage location, or its
                // single storageLocation field if the list is empty.
                val expected = item.dto.storageLocations.firstOrNull() ?: item.dto.storageLocation
                _uiState.update { it.copy(error = "${item.dto.name ?: item.dto.sku} liegt nicht auf $active${expected?.let { " — erwartet: $it" } ?: ""}. Erst den Platz scannen.") }
                return
            }
            // Naechste zu sammelnde pickPlan-Phase (erste mit offener Menge).
            val step = nextStep(item)
            val gemeint = step?.locationCode?.trim()
            // Kernregel: ohne freigegebenen Platz muss der aktive Platz der der naechsten Phase sein.
            if (!gemeint.isNullOrEmpty() && !s.isLocationFreed(item) &&
                !gemeint.equals(active, ignoreCase = true)
            ) {
                // Example: the plan has A-01 with 0 and B-02 with 3, and the active location is
                // A-01. The scan is refused and points to B-02, unless the article was freed with
                // allowAnyLocationForCurrent.
                sounds.error()
                _uiState.update { it.copy(error = "${item.dto.name ?: item.dto.sku} wird auf $gemeint gesammelt, nicht auf $active. Bitte dorthin gehen — oder unten „Von anderem Platz sammeln“ wählen.") }
                return
            }
        }

        // 3. Artikel mit Fehlmenge: Scan vormerken statt direkt zu buchen.
        val qualifies = item.hasShortfall && s.checkInIndex == null
        if (qualifies) {
            _uiState.update {
                it.copy(
                    shortfallConfirmIndex = idx, shortfallConfirmCode = code,
                    error = null,
                )
            }
            return
        }
        // 4. Mengen-Bestaetigung aktiv.
        if (s.confirmScan) {
            // With scan confirmation, the first scan of a line only opens the check-in dialog. A
            // second scan of the same line, or confirmCheckIn, does the counting.
            val checkIn = s.checkInIndex
            if (checkIn == null) {
                // Check-in-Dialog oeffnen, Menge vorbelegen.
                val openQty = openHere(s, item)
                val totalOpen = openQuantityOf(item)
                val cappedByLocation = openQty < totalOpen
                // A bundle fits only when it holds more than one piece and at least one full
                // bundle is open here.
                val bundleFits = unit.factor > 1 && openQty >= unit.factor
                val prefillAll = s.quantityEntry && s.quantityPrefill != "one"
                // Prefill examples: 12 open with a bundle of 6 and full prefill gives 2 bundles.
                // The same bundle without full prefill gives 1. A single-piece code with full
                // prefill gives 12. Every other case gives 1.
                val preset = when {
                    bundleFits && prefillAll -> openQty / unit.factor
                    bundleFits -> 1
                    prefillAll -> openQty
                    else -> 1
                }
                sounds.scanSuccess()
                _uiState.update {
                    it.copy(
                        error = null, message = null,
                        checkInIndex = idx,
                        quantityInput = preset.coerceAtLeast(1),
                        checkInFactor = if (bundleFits) unit.factor else 1,
                        checkInUnitLabel = if (bundleFits) unit.label else null,
                        checkInNote = when {
                            // Example notes: "Hier liegen nur 3 von 5", or for a bundle of 6 with
                            // only 4 open, a request to scan the pieces one by one.
                            cappedByLocation -> "Hier liegen nur $openQty von $totalOpen — Rest an einem anderen Platz"
                            unit.factor > 1 && !bundleFits -> "${unit.label ?: "Gebinde"} fasst ${unit.factor} Stk., offen sind nur $openQty — bitte einzeln scannen"
                            else -> null
                        },
                    )
                }
                return
            }
            // A repeated scan of the article being checked in counts it with the unit just
            // scanned, not with the unit stored for the dialog.
            if (checkIn == idx) { countScan(idx, unit); return }
            // Check-in laeuft bereits fuer einen ANDEREN Artikel -> klare Fuehrung.
            val open = s.items.getOrNull(checkIn)
            // A scan of another article while a check-in is open is refused, and the open line is
            // named so the operator can confirm or cancel it.
            sounds.error(); _uiState.update { it.copy(error = "Anderer Artikel — bitte ${open?.dto?.let { it.name ?: it.sku } ?: "den offenen Artikel"} bestätigen oder abbrechen.") }; return
        }
        // 5. Sonst eine Einheit zaehlen.
        countScan(idx, unit)
    }

    // -------------------------------------------------------- Check-in-Dialog

    /** Bestätigt den Check-in-Dialog per Tipp: zählt wie ein erneuter Scan desselben Artikels. */
    fun confirmCheckIn() {
        // Tapping confirm counts exactly as a repeat scan would, using the bundle factor and label
        // stored when the dialog opened. For example, factor 6 with quantityInput 2 counts 12
        // pieces.
        val s = _uiState.value
        val idx = s.checkInIndex ?: return
        countScan(idx, ScanUnit(factor = s.checkInFactor, label = s.checkInUnitLabel))
    }

    /** Seriennummer zur Position des laufenden Packstücks; sie geht mit dem Packstück an den Server. */
    fun addSerial(index: Int, serial: String) {
        // Blank serials are ignored. A serial already recorded on any line is refused, and so is
        // any serial for a line that has no serial numbers outstanding.
        val sn = serial.trim()
        if (sn.isEmpty()) return
        val s = _uiState.value
        val item = s.items.getOrNull(index) ?: return
        if (s.items.any { sn in it.serials }) {
            sounds.error(); _uiState.update { it.copy(error = "Seriennummer $sn ist schon erfasst") }; return
        }
        if (item.serialsMissing <= 0) {
            sounds.error(); _uiState.update { it.copy(error = "${item.dto.name ?: item.dto.sku}: keine Seriennummer offen") }; return
        }
        sounds.scanSuccess()
        _uiState.update { st ->
            st.copy(error = null, items = st.items.mapIndexed { i, it -> if (i == index) it.copy(serials = it.serials + sn) else it })
        }
    }

    /**
     * Removes the serial from that line only, with no checks and no sound. An index out of range
     * changes nothing.
     */
    fun removeSerial(index: Int, serial: String) {
        _uiState.update { st ->
            st.copy(items = st.items.mapIndexed { i, it -> if (i == index) it.copy(serials = it.serials - serial) else it })
        }
    }

    /** Bricht den Check-in-Dialog ab. */
    fun cancelCheckIn() {
        // Closing the dialog also resets the bundle factor to 1 and clears the label and note, so
        // the next check-in starts clean.
        _uiState.update {
            it.copy(
                error = null, message = null,
                checkInIndex = null, checkInFactor = 1, checkInUnitLabel = null, checkInNote = null,
            )
        }
    }

    /** Offene Menge eines Artikels (fuer Maximal-Menge & Vorbelegung). */
    private fun openQuantityOf(item: PackItemState?): Int =
        if (item == null) 1 else (item.required - item.packedQty - item.currentQty).coerceAtLeast(1)

    /** Naechste noch zu sammelnde Pick-Phase: die erste im pickPlan mit offener Menge. */
    private fun nextStep(item: PackItemState?): MdePickStepDto? =
        item?.dto?.pickPlan?.firstOrNull { it.quantity > 0 }

    /** Bestand des zu pruefenden Artikels am aktuell aktiven Lagerplatz (gemaess pickPlan). */
    private fun stockHere(s: PackUiState, item: PackItemState?): Int? {
        // Returns null when the stock here cannot be judged (no active location, a line without a
        // real location, or an empty plan), and 0 when the plan has no entry at the active
        // location. Example: entries A-01:2, A-01:1 and B-02:4 with active "a-01" give 3.
        val code = s.activeLocationCode?.trim().orEmpty()
        if (item == null || code.isEmpty() || !item.hasRealLocation) return null
        val lines = item.dto.pickPlan
        if (lines.isEmpty()) return null
        val hier = lines.filter { it.locationCode?.trim().equals(code, ignoreCase = true) }
        if (hier.isEmpty()) return 0
        return hier.sumOf { it.quantity }
    }

    /** Maximal scannbare Menge hier: offene Menge, begrenzt auf den Bestand am aktiven Platz. */
    private fun openHere(s: PackUiState, item: PackItemState?): Int {
        // Null or 0 stock here both fall back to the whole open quantity. Otherwise the smaller
        // value is used, for example 5 open and 3 here gives 3.
        val open = openQuantityOf(item)
        val hier = stockHere(s, item) ?: return open
        // Kein Bestand hier: die ganze offene Menge anbieten.
        return if (hier <= 0) open else minOf(open, hier).coerceAtLeast(1)
    }

    /**
     * Ablauf-Chargen, die am aktuellen Lagerplatz liegen. Vorrang haben die Chargen aus dem
     * Pick-Plan dieses Platzes; sonst alle Chargen ohne Platz oder mit passendem Platz.
     */
    private fun lotsHere(s: PackUiState, item: PackItemState?): List<MdeExpiryLotDto> {
        // Lots are narrowed in three stages: the plan lots at the step's or active location, then
        // lots without a location or at that location, and the full list when no location is
        // known.
        val lots = item?.dto?.expiryLots ?: emptyList()
        if (lots.isEmpty()) return lots
        // For an article whose location was freed, the plan step's location is ignored and the
        // active location decides.
        val stepCode = if (item != null && s.isLocationFreed(item)) {
            null
        } else {
            nextStep(item)?.locationCode?.trim()?.takeIf { it.isNotEmpty() }
        }
        // The next step's location takes precedence over the active location. With neither known,
        // every lot is offered.
        val code = stepCode ?: s.activeLocationCode?.trim().orEmpty()
        if (code.isEmpty()) return lots
        // Only plan entries at that location that still have a quantity above zero count.
        val planSteps = (item?.dto?.pickPlan ?: emptyList()).filter {
            it.quantity > 0 && it.locationCode?.trim().equals(code, ignoreCase = true)
        }
        if (planSteps.isNotEmpty()) {
            // A lot belongs to the plan when both its expiry date and its batch number equal those
            // of one of these plan entries.
            val fromPlan = lots.filter { lot ->
                planSteps.any { it.expiryDate == lot.expiryDate && it.batchNumber == lot.batchNumber }
            }
            if (fromPlan.isNotEmpty()) return fromPlan
        }
        // Fallback when the plan names no matching lot: lots without any location, plus lots whose
        // location equals the code without regard to case.
        return lots.filter {
            it.locationCode.isNullOrBlank() || it.locationCode?.trim().equals(code, ignoreCase = true)
        }
    }

    /** Obergrenze der Mengeneingabe: im geführten Packen die offene Menge hier (mindestens 1). */
    private fun maxQuantityInput(s: PackUiState): Int {
        // The limit applies to the line in check-in, otherwise the focused line. An index of -1
        // gives a null item, and openHere then reports 1.
        val idx = s.checkInIndex ?: s.currentIndex
        val open = openHere(s, s.items.getOrNull(idx))
        // Open may be 0 when nothing is left here, so the limit stays at least 1. Without guided
        // packing there is no upper limit.
        return if (s.guidedPacking) open.coerceAtLeast(1) else Int.MAX_VALUE
    }

    /**
     * Increments stop at the current limit. In guided packing with 3 open here, 3 stays 3.
     */
    fun incQuantity() {
        _uiState.update { state ->
            state.copy(quantityInput = (state.quantityInput + 1).coerceAtMost(maxQuantityInput(state)))
        }
    }

    /**
     * Decrements stop at 1.
     */
    fun decQuantity() {
        _uiState.update { state ->
            state.copy(quantityInput = (state.quantityInput - 1).coerceAtLeast(1))
        }
    }

    /**
     * Typed values are clamped to the range 0 to the limit. For example, 99 with 4 open here
     * becomes 4.
     */
    fun setQuantity(q: Int) {
        _uiState.update { state ->
            state.copy(quantityInput = q.coerceIn(0, maxQuantityInput(state)))
        }
    }

    /**
     * Moving the focus also prefills the quantity with what is open at the active location for the
     * new line. Index -1 gives 1.
     */
    private fun focusOn(state: PackUiState, index: Int): PackUiState =
        state.copy(
            currentIndex = index,
            quantityInput = openHere(state, state.items.getOrNull(index)),
        )

    /** Bleibt auf der Position, solange sie offen ist; sonst zur ersten offenen (-1 = keine). */
    private fun advanceGuide(state: PackUiState, lastIndex: Int): PackUiState {
        // Outside guided packing the state is returned unchanged. Otherwise the focus stays on the
        // line while it is open, then moves to the first line not done, or to -1 when all are
        // done.
        if (!state.guidedPacking) return state
        val stillOpen = state.items.getOrNull(lastIndex)?.done == false
        val target = if (stillOpen) lastIndex else state.items.indexOfFirst { !it.done }
        return focusOn(state, target)
    }

    /**
     * Clearing the active location makes the location gate refuse article scans until a location
     * is scanned again.
     */
    fun clearActiveLocation() {
        _uiState.update {
            it.copy(error = null, message = null, activeLocationCode = null)
        }
    }

    /** Übernimmt [code] als aktiven Lagerplatz, wenn eine offene Position mit echtem Platz dort liegt. */
    private fun tryConfirmLocation(code: String): Boolean {
        // A code is accepted as a location only if some line that is not done lies there and has a
        // real location. The count in the message also includes open lines at that location
        // without a real location.
        val loc = code.trim()
        if (loc.isEmpty()) return false
        val s = _uiState.value
        val known = s.items.any { !it.done && it.matchesLocation(loc) && it.hasRealLocation }
        if (!known) return false
        sounds.scanSuccess()
        val waiting = s.items.count { !it.done && it.matchesLocation(loc) }
        _uiState.update {
            it.copy(
                error = null,
                message = "Lagerplatz $loc bestätigt — $waiting Position(en) hier",
                activeLocationCode = loc,
            )
        }
        return true
    }

    /**
     * Runs when the operator picks a lot in the expiry dialog. The pending target quantity and
     * note were stored by applyCount when it opened the dialog.
     */
    fun onExpiryChosen(lot: MdeExpiryLotDto) {
        val s = _uiState.value
        val idx = s.expiryChoiceIndex ?: return
        val item = s.items.getOrNull(idx) ?: return
        val target = s.pendingCountQty ?: return
        val note = s.pendingCountNote
        // Example: target 7 with 2 already counted wants 5. A lot holding 3 books 3, while a lot
        // with quantity 0 or below books all 5. The note is dropped when the lot cannot cover
        // everything.
        val wanted = (target - item.currentQty).coerceAtLeast(1)
        val takeNow = if (lot.quantity > 0) minOf(wanted, lot.quantity) else wanted
        // The dialog and pending values are cleared before booking, so a second tap finds no
        // pending count and returns early.
        _uiState.update {
            it.copy(
                expiryChoiceIndex = null,
                expiryChoiceLots = emptyList(),
                pendingCountQty = null,
                pendingCountNote = null,
            )
        }
        // Reicht die Charge nicht für die ganze Menge, bleibt der Hinweis für den Rest aufgehoben.
        val effectiveNote = if (takeNow < wanted) null else note
        bookAndCount(idx, takeNow, lot, effectiveNote)
    }

    /**
     * Only positive deltas on a line with an article id are booked. Any other call does nothing at
     * all, not even a local count. The booking flag makes countScan ignore new scans until the
     * response arrives.
     */
    private fun bookAndCount(index: Int, delta: Int, lot: MdeExpiryLotDto?, note: String?) {
        val s = _uiState.value
        val item = s.items.getOrNull(index) ?: return; val orderId = s.orderId ?: return
        val articleId = item.dto.articleId
        if (delta > 0 && articleId != null) {
            _uiState.update { it.copy(booking = true, error = null) }
            viewModelScope.launch {
                val resp = runCatching {
                    // The location sent is chosen in order of precedence: the active location,
                    // then the chosen lot's location, then the line's first storage location.
                    val loc = s.activeLocationCode ?: lot?.locationCode
                        ?: item.dto.storageLocations.firstOrNull()
                    // A fresh UUID is sent as clientRequestId on every call.
                    api.packScanBooking(orderId, MdePackScanRequest(
                        articleId = articleId, quantity = delta,
                        expiryDate = lot?.expiryDate, batchNumber = lot?.batchNumber,
                        locationCode = loc,
                        clientRequestId = java.util.UUID.randomUUID().toString(),
                        warehouseId = warehouseRepository.getActiveWarehouseId(),
                        openQuantity = item.remaining,
                    ))
                }.getOrNull()
                val body = resp?.body()
                if (resp?.isSuccessful == true && body?.success == true) {
                    // When the server reports booked, its own quantity is what gets counted, and
                    // it may be less than requested. Otherwise the requested delta is counted.
                    val abbuch = if (body.booked) body.quantity else delta
                    // Pick-Plan und Chargen so übernehmen, wie der Server sie geliefert hat —
                    // `null` lässt den alten Wert stehen.
                    _uiState.update { st ->
                        val items = st.items.toMutableList()
                        val ci = items.getOrNull(index) ?: return@update st.copy(booking = false)
                        val lots = body.expiryLots ?: ci.dto.expiryLots
                        val plan = body.pickPlan ?: ci.dto.pickPlan
                        // A lot allocation is recorded only for a chosen lot with a positive
                        // booked quantity. manualRemove reverts the last of these, and applyCount
                        // compares counts against their sum.
                        val alloc = if (lot != null && abbuch > 0)
                            ci.lotAllocations + LotAllocation(lot, abbuch) else ci.lotAllocations
                        items[index] = ci.copy(dto = ci.dto.copy(pickPlan = plan, expiryLots = lots),
                            lotAllocations = alloc)
                        st.copy(booking = false, items = items)
                    }
                    // The remaining quantity is read after the pick plan was refreshed but before
                    // the new count is applied.
                    val cur = _uiState.value.items.getOrNull(index)
                    val still = (cur?.remaining ?: 0) - abbuch
                    val short = abbuch < delta
                    // Teilbuchung bleibt in der Meldung benannt.
                    val msg = when {
                        short && lot != null -> "$abbuch von dieser Charge gebucht — noch ${still.coerceAtLeast(0)} offen, bitte erneut scannen"
                        short -> "Nur $abbuch verfügbar — noch ${still.coerceAtLeast(0)} offen"
                        lot != null && abbuch > 1 -> "$abbuch gebucht"
                        else -> note
                    }
                    // Gebuchte Menge sofort lokal mitzählen.
                    applyCountLocal(index, _uiState.value.items[index].currentQty + abbuch, msg)
                    // Liegt laut Pick-Plan noch irgendwo Menge?
                    val leftover = _uiState.value.items.getOrNull(index)?.dto?.pickPlan ?: emptyList()
                    // When the booking came up short and no plan entry has a quantity left, a
                    // stock correction for the missing amount is proposed. That check runs before
                    // the empty-location check.
                    val stillThere = leftover.any { it.quantity > 0 }
                    // Menge fehlt und kein Plan-Platz hat mehr Bestand → Bestandskorrektur anstoßen.
                    if (short && !stillThere) askStockCorrection(index, delta - abbuch)
                    // LEER-Check erst nach der Fehlmengenmeldung.
                    releaseLocationIfEmpty(index)
                    return@launch
                }
                // Fehlpfad: Code und Meldung aus der Antwort oder aus dem Fehlerkörper lesen.
                val raw = resp?.errorBody()?.string()
                // The error code is taken from the parsed body, or otherwise pulled out of the raw
                // error body by a regex that reads the value of the "code" field.
                val errCode = body?.code ?: if (raw != null) Regex(""""code"\s*:\s*"([^"]+)""").find(raw)?.groupValues?.get(1) else null
                // "no_stock_at_location" does not show an error. It opens the stock-correction
                // dialog for the whole requested delta.
                if (errCode == "no_stock_at_location") {
                    // Kein Bestand an diesem Platz → Bestandskorrektur anstoßen
                    _uiState.update { it.copy(booking = false) }; sounds.error()
                    askStockCorrection(index, delta); return@launch
                }
                // The error text is found the same way as the code. When none is found, a generic
                // text asks the operator to scan again.
                val err = body?.error ?: if (raw != null) Regex(""""error"\s*:\s*"([^"]+)""").find(raw)?.groupValues?.get(1) else null
                sounds.error()
                _uiState.update { it.copy(booking = false, error = err ?: "Nicht gebucht — bitte erneut scannen.") }
            }
        }
    }

    /** LEER-Check: Ist am aktiven Platz für die offene Position kein Bestand mehr, wird
     * auf den nächsten Plan-Platz mit Menge verwiesen und ein neuer Platz-Scan verlangt. */
    private fun releaseLocationIfEmpty(index: Int) {
        // Only applies with the location gate active and an active location set. A line that is
        // done, or a line whose stock here cannot be judged, leaves everything as it is.
        val cur = _uiState.value
        if (!cur.locationCheckActive) return
        val active = cur.activeLocationCode ?: return
        val item = cur.items.getOrNull(index) ?: return
        if (item.done) return
        val here = stockHere(cur, item) ?: return
        if (here > 0) return
        // Points to the first plan entry at another location that still has a quantity. Without
        // one, the message says "an einem anderen Platz".
        val nextLoc = item.dto.pickPlan.firstOrNull { s ->
            s.quantity > 0 && !s.locationCode?.trim().equals(active, ignoreCase = true)
        }?.locationCode
        sounds.scanSuccess()
        // Clearing the active location, the check-in and the bundle state forces a new location
        // scan before the next article scan.
        _uiState.update {
            it.copy(message = "Platz $active ist leer — noch ${item.remaining} " +
                (nextLoc?.let { l -> "auf $l" } ?: "an einem anderen Platz") + ". Bitte den Platz scannen.",
                activeLocationCode = null,
                checkInIndex = null,
                quantityInput = 1,
                checkInUnitLabel = null,
                checkInFactor = 1,
            )
        }
    }

    // Check-in-Position, sonst die aktuelle, sonst die erste offene Position (-1: keine).
    private fun focusIndex(s: PackUiState): Int =
        s.checkInIndex
            ?: s.currentIndex.takeIf { it >= 0 }
            ?: s.items.indexOfFirst { !it.done }

    /** Stellt die fokussierte Position ans Ende der Liste und fokussiert danach die erste
     * offene Position. */
    fun skipCurrentPosition() {
        // Example: items [A, B, C] with the focus on A become [B, C, A], and the focus moves to
        // the first line in the new order that is not done.
        _uiState.update { cur ->
            val index = focusIndex(cur)
            // Nothing happens when there is no focused line, for example when every line is done.
            val skipped = cur.items.getOrNull(index) ?: return@update cur
            val list = cur.items.toMutableList().also { l -> l.removeAt(index); l.add(skipped) }
            val name = skipped.dto.name ?: skipped.dto.sku ?: "Position"
            focusOn(cur.copy(
                items = list,
                error = null,
                message = "$name übersprungen — kommt später erneut.",
                checkInIndex = null,
                quantityInput = 1,
                checkInUnitLabel = null,
                checkInFactor = 1,
            ), list.indexOfFirst { p -> !p.done })
        }
    }

    /**
     * Für die Position im Fokus: jeder Lagerplatz mit diesem Artikel zählt
     * (Artikel wird in [freeLocationArticles] aufgenommen).
     */
    fun allowAnyLocationForCurrent() {
        // Adds the article id to freeLocationArticles. After that, onItemScan no longer insists on
        // the plan step's location, and lotsHere stops using it.
        _uiState.update { s ->
            val item = s.items.getOrNull(focusIndex(s)) ?: return@update s
            val articleId = item.dto.articleId ?: return@update s
            s.copy(
                error = null,
                freeLocationArticles = s.freeLocationArticles + articleId,
                message = "${item.dto.name ?: item.dto.sku ?: "Position"}: Platz freigegeben — jeder Lagerplatz mit diesem Artikel zählt.",
            )
        }
    }

    /**
     * Nachfrage "Platz leer?" für die Position im Fokus vorbereiten: Platz aus
     * dem aktiven bzw. nächsten geplanten Lagerplatz, Menge aus der Pick-Planung
     * dieses Platzes (ohne Platz: gesamte Planung, sonst verfügbarer Bestand).
     */
    fun askLocationEmpty() {
        // The location is the active one, otherwise the next plan step's location. The quantity is
        // the plan total at that location.
        _uiState.update { s ->
            val index = focusIndex(s)
            val item = s.items.getOrNull(index) ?: return@update s
            val code = (s.activeLocationCode?.trim()?.takeIf { it.isNotEmpty() }
                ?: nextStep(item)?.locationCode?.trim()?.takeIf { it.isNotEmpty() })
            val qty = if (code != null) {
                item.dto.pickPlan.filter { it.locationCode?.trim().equals(code, ignoreCase = true) }
                    .sumOf { it.quantity }
            } else {
                // With no location known, the total planned quantity is used. If that is 0, the
                // line's available stock is used, or 0 when that is absent too.
                item.dto.pickPlan.sumOf { it.quantity }.takeIf { it > 0 } ?: (item.dto.availableStock ?: 0)
            }
            s.copy(error = null, emptyPromptIndex = index, emptyPromptCode = code, emptyPromptQuantity = qty)
        }
    }

    fun cancelLocationEmpty() {
        // Closing the prompt resets its index, code and quantity together.
        _uiState.update { it.copy(emptyPromptIndex = null, emptyPromptCode = null, emptyPromptQuantity = 0) }
    }

    /**
     * The prompt is closed and booking is set before the request. Its values are read from the
     * snapshot, so a second tap returns early.
     */
    fun confirmLocationEmpty() {
        val s = _uiState.value
        val idx = s.emptyPromptIndex ?: return
        val item = s.items.getOrNull(idx) ?: return
        val orderId = s.orderId ?: return
        val articleId = item.dto.articleId ?: return
        val code = s.emptyPromptCode
        _uiState.update { it.copy(emptyPromptIndex = null, booking = true, emptyPromptCode = null, emptyPromptQuantity = 0) }
        viewModelScope.launch {
            // A missing location is sent as an empty string. A new request id goes with every
            // call.
            val result = runCatching {
                api.packLocationEmpty(
                    orderId,
                    MdeLocationEmptyRequest(
                        articleId = articleId,
                        locationCode = code ?: "",
                        openQuantity = item.remaining,
                        warehouseId = warehouseRepository.getActiveWarehouseId(),
                        clientRequestId = UUID.randomUUID().toString(),
                    ),
                )
            }.getOrNull()
            val body = result?.body()
            if (result?.isSuccessful == true && body?.success == true) {
                sounds.scanSuccess()
                _uiState.update { state ->
                    val items = state.items.toMutableList()
                    val cur = items.getOrNull(idx)
                    if (cur != null) {
                        // The refreshed plan decides what follows: if it still has an entry with a
                        // quantity the operator is sent there, and without one the line becomes
                        // unavailable.
                        val next = body.pickPlan.firstOrNull { it.quantity > 0 }
                        val placeEmpty = next == null
                        items[idx] = cur.copy(
                            dto = cur.dto.copy(
                                pickPlan = body.pickPlan,
                                shortfallQuantity = body.shortfallQuantity ?: cur.dto.shortfallQuantity,
                            ),
                            // ohne weiteren Platz mit Menge gilt die Position als nicht verfügbar
                            unavailable = placeEmpty || cur.unavailable,
                        )
                        // The label in the message is the location code, or "Fehlbestand" when
                        // there was none. writtenOff gives the number of pieces written off.
                        val booked = code?.ifBlank { null } ?: "Fehlbestand"
                        val onLine = body.writtenOff
                        // Without a further location, the message depends on allowPartialShipment.
                        // If partial shipment is not allowed, it warns that the order cannot be
                        // shipped like this.
                        val tail = when {
                            next != null -> "weiter auf ${next.locationCode ?: "einem anderen Platz"}."
                            !state.allowPartialShipment -> "Position als Fehlmenge abgehakt. ACHTUNG: Für diesen Auftrag ist keine Teillieferung freigegeben — er kann so nicht versendet werden. Freigabe im ERP am Auftrag setzen."
                            else -> "Position als Fehlmenge abgehakt, Auftrag kann als Teillieferung raus."
                        }
                        state.copy(
                            message = "$booked ausgebucht ($onLine Stk.) — $tail",
                            items = items,
                            checkInIndex = null,
                            activeLocationCode = null,
                            booking = false,
                        )
                    } else {
                        // If the line is no longer at that index, only the booking flag is
                        // cleared.
                        state.copy(booking = false)
                    }
                }
            } else {
                // The error text comes from the body, or from the "error" field of the raw error
                // body. Without either, a generic retry text is shown.
                val err = body?.error ?: result?.errorBody()?.string()?.let {
                    Regex("\"error\"\\s*:\\s*\"([^\"]+)").find(it)?.groupValues?.get(1)
                }
                sounds.error()
                _uiState.update { it.copy(error = err ?: "Nicht ausgebucht — bitte erneut versuchen.", booking = false) }
            }
        }
    }

    /**
     * Dialog zur Bestandskorrektur für die Position [index] vorbereiten, wenn
     * [missing] Stück fehlen. Gegenstück: cancelStockCorrection.
     */
    private fun askStockCorrection(index: Int, missing: Int) {
        // A zero or negative shortfall does not open the dialog.
        if (missing <= 0) return
        _uiState.update { s ->
            val item = s.items.getOrNull(index) ?: return@update s
            val step = nextStep(item)
            // The correction location is the next plan step's location, otherwise the active
            // location. The prefill is that step's planned quantity, otherwise the available
            // stock, never below 0.
            val code = step?.locationCode?.trim()?.takeIf { it.isNotEmpty() }
                ?: s.activeLocationCode?.trim()?.takeIf { it.isNotEmpty() }
            // Vorbelegung: geplante Menge am nächsten Platz, sonst verfügbarer Bestand
            val prefill = (step?.quantity ?: item.dto.availableStock ?: 0).coerceAtLeast(0)
            s.copy(
                correctionIndex = index,
                correctionDelta = missing,
                correctionLocation = code,
                correctionKnown = prefill,
            )
        }
    }

    fun cancelStockCorrection() {
        _uiState.update { it.copy(correctionIndex = null, correctionDelta = 0, correctionLocation = null, correctionKnown = 0) }
    }

    /**
     * more=true books a surplus (a positive delta) and more=false books a shortage (a negative
     * delta) of correctionDelta pieces at the chosen location.
     */
    fun confirmStockCorrection(more: Boolean) {
        val state = _uiState.value
        val index = state.correctionIndex ?: return
        val item = state.items.getOrNull(index) ?: return
        val orderId = state.orderId ?: return
        val articleId = item.dto.articleId ?: return
        val plannedCode = state.correctionLocation
        val qty = state.correctionDelta
        if (qty <= 0) return
        // Expiry and batch are taken from the plan step as it was before the correction, so they
        // describe the stock being corrected.
        val plannedStep = nextStep(item)

        _uiState.update { it.copy(booking = true) }
        viewModelScope.launch {
            val response = runCatching {
                val warehouseId = warehouseRepository.getActiveWarehouseId()
                // Example: correctionDelta 3 sends delta 3 for a surplus and -3 for a shortage.
                val req = MdeStockCorrectionRequest(
                    articleId = articleId,
                    locationCode = plannedCode.orEmpty(),
                    // Mehrbestand bucht zu, Fehlbestand bucht ab.
                    delta = if (more) qty else -qty,
                    expiryDate = plannedStep?.expiryDate,
                    batchNumber = plannedStep?.batchNumber,
                    clientRequestId = UUID.randomUUID().toString(),
                    warehouseId = warehouseId,
                )
                api.packStockCorrection(orderId, req)
            }.getOrNull()
            val body = response?.body()
            // The booking counts as successful only with an HTTP success, a body present, and the
            // body's success flag set.
            if (response?.isSuccessful == true && body != null && body.success) {
                // nextStop is the first location in the corrected plan that still has a quantity.
                // It decides the hint and whether the active location is cleared.
                val corrected = body.pickPlan.orEmpty()
                val nextStop = corrected.firstOrNull { it.quantity > 0 }
                _uiState.update { s ->
                    val updated = s.items.toMutableList()
                    // Null fields in the response keep the old plan, lots and shortfall. A line
                    // that is gone only clears the booking flag.
                    val p = updated.getOrNull(index)?.let { slot ->
                        slot.copy(
                            dto = slot.dto.copy(
                                pickPlan = body.pickPlan ?: slot.dto.pickPlan,
                                expiryLots = body.expiryLots ?: slot.dto.expiryLots,
                                shortfallQuantity = body.shortfallQuantity
                                    ?: slot.dto.shortfallQuantity,
                            ),
                        )
                    } ?: return@update s.copy(booking = false)
                    updated[index] = p
                    // Example hints: "Bestand korrigiert (+2) — bitte erneut scannen", or
                    // "Fehlbestand gebucht (-2) — weiter zu B-02, dort liegen 4 Stück".
                    val hint = when {
                        more -> "Bestand korrigiert (+$qty) — bitte erneut scannen"
                        nextStop != null -> "Fehlbestand gebucht (-$qty) — weiter zu " +
                            "${nextStop.locationCode ?: "einem anderen Platz"}, dort liegen " +
                            "${nextStop.quantity} Stück"
                        else -> "Fehlbestand gebucht (-$qty) — kein weiterer Platz führt " +
                            "diesen Artikel. Position kann als Teillieferung abgeschlossen werden."
                    }
                    // After a shortage with another location available, the active location is
                    // cleared so that location must be scanned next. After a surplus the check-in
                    // stays open so the operator can scan again.
                    s.copy(
                        booking = false, items = updated, correctionIndex = null,
                        activeLocationCode = if (!more && nextStop != null) null else s.activeLocationCode,
                        checkInIndex = if (more) s.checkInIndex else null,
                        message = hint,
                    )
                }
                sounds.scanSuccess()
            } else {
                // On failure the dialog closes. The error text comes from ApiErrorText with status
                // 0 when there was no response at all.
                sounds.error()
                _uiState.update {
                    it.copy(
                        booking = false, correctionIndex = null,
                        error = ApiErrorText.from(
                            response?.errorBody()?.string(), response?.code() ?: 0
                        ),
                    )
                }
            }
        }
    }

    /**
     * Cancelling the lot choice drops the pending count, so nothing is booked or counted.
     */
    fun cancelExpiryChoice() {
        _uiState.update {
            it.copy(
                expiryChoiceIndex = null,
                expiryChoiceLots = emptyList(),
                pendingCountQty = null,
                pendingCountNote = null,
            )
        }
    }

    /**
     * Scans that arrive while a booking is running are ignored completely, so a count is never
     * based on a state that is about to change.
     */
    private fun countScan(idx: Int, unit: ScanUnit = ScanUnit(factor = 1, label = null)) {
        val s = _uiState.value
        if (s.booking) return
        val current = s.items[idx]
        // Open pieces on this line, never below 0.
        val open = (current.required - current.packedQty - current.currentQty).coerceAtLeast(0)
        // Gebindescan: zählt den Gebindefaktor, bei Mengenbestätigung mal der eingegebenen Anzahl.
        if (unit.factor > 1) {
            // A bundle scan counts factor × bundles. The number of bundles comes from
            // quantityInput only when scan confirmation is on.
            val suffix = unit.label ?: "Gebinde"
            val bundles = if (s.confirmScan) s.quantityInput.coerceAtLeast(1) else 1
            val total = bundles * unit.factor
            // Example: a bundle of 6 with quantityInput 2 is 12 pieces. With 10 open the scan is
            // refused, and the message shows the arithmetic.
            if (total > open) {
                sounds.error()
                _uiState.update {
                    it.copy(
                        error = if (bundles > 1)
                            "$bundles × $suffix (${unit.factor} Stk.) sind $total Stück — es sind " +
                                "aber nur noch $open offen."
                        else
                            "$suffix umfasst ${unit.factor} Stück, es sind aber nur noch $open " +
                                "offen. Bitte einzeln scannen oder ein kleineres Gebinde nehmen."
                    )
                }
                return
            }
            val unitHint = when {
                bundles > 1 -> "$bundles × $suffix = $total Stück"
                else -> "$suffix erkannt: +$total"
            }
            // The bundle total goes through applyCount, so it is booked or passed to the lot
            // choice like any other increase.
            applyCount(idx, current.currentQty + total, unitHint)
            return
        }
        // Without quantity entry or confirmation a scan counts 1. In guided packing, scanning a
        // line other than the focused one counts all that line's open pieces. Otherwise the
        // entered quantity counts, at least 1.
        val add = when {
            // Ohne Mengeneingabe zählt jeder Scan ein Stück.
            !s.quantityEntry && !s.confirmScan -> 1
            s.guidedPacking && idx != s.currentIndex -> openQuantityOf(current)
            else -> s.quantityInput.coerceAtLeast(1)
        }
        // Rückmeldung zur erfassten Menge.
        val hint = when {
            unit.factor > 1 -> (unit.label ?: "Gebinde") + " erkannt: +${unit.factor}"
            // Example: 5 entered with 3 open gives the message "5 erfasst — nur noch 3 offen, auf
            // 3 begrenzt". applyCountLocal keeps the local count within required minus packed.
            add > 1 && add > open -> "$add erfasst — nur noch $open offen, auf $open begrenzt"
            add > 1 -> "+$add erfasst"
            else -> null
        }
        // The new count is the current count plus the amount added. applyCount decides whether to
        // book it, ask for a lot, or only set it locally.
        applyCount(idx, current.currentQty + add, hint)
    }

    /** Markiert eine Position als nicht lieferbar oder hebt das auf; nur bei erlaubter Teillieferung. */
    fun toggleUnavailable(index: Int) {
        // Only allowed when the order permits partial shipment. Otherwise the tap changes nothing.
        val s = _uiState.value
        val p = s.items.getOrNull(index) ?: return
        if (!s.allowPartialShipment) return
        val updated = s.items.toMutableList()
        val nowUnavailable = !p.unavailable
        updated[index] = p.copy(unavailable = nowUnavailable)
        // The message shows how many pieces stay open, ordered quantity minus totalQty, never
        // below 0.
        val stillOpen = (p.dto.quantity - p.totalQty).coerceAtLeast(0)
        _uiState.update {
            it.copy(
                error = null,
                items = updated,
                message = if (nowUnavailable)
                    "${p.dto.name ?: p.dto.sku}: $stillOpen Stk. bleiben offen"
                else null,
            )
        }
        // Marking a line unavailable saves a shortfall on the server, and un-marking it clears
        // that shortfall.
        persistShortfall(index, !nowUnavailable)
        // Bei neu fehlender Ware direkt die Auswahl des Fehlgrunds öffnen.
        if (nowUnavailable && _uiState.value.shortfallReasons.isNotEmpty()) {
            // The reason dialog opens only if a reason list has been loaded.
            _uiState.update { it.copy(shortfallReasonIndex = index) }
        }
    }

    /**
     * The reason list is loaded at most once. Once it is in state, later openOrder calls skip the
     * request.
     */
    private fun loadShortfallReasons() {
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
        // Does nothing if no reason dialog is open. The index is taken before the dialog state is
        // cleared.
        val index = _uiState.value.shortfallReasonIndex ?: return
        _uiState.update {
            it.copy(
                shortfallReasonIndex = null,
                lastShortfallReason = reason ?: it.lastShortfallReason  // bei null bleibt der zuletzt gewaehlte Grund stehen
            )
        }
        // Only an actual choice saves the reason. null closes the dialog and keeps the last chosen
        // reason in state.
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
        // Without an open order nothing happens. onDone is called only after the release request
        // succeeds.
        val orderId = _uiState.value.orderId ?: return
        viewModelScope.launch {
            _uiState.update { it.copy(busy = true, error = null) }
            try {
                val resp = api.packReleaseOrder(orderId, MdeReleaseRequest(true))
                // check throws an IllegalStateException whose message is the server text, and the
                // catch below shows it as "Zurückstellen fehlgeschlagen: <text>".
                check(resp.isSuccessful && resp.body()?.success == true) { serverText(resp, resp.body()?.error, "HTTP ${resp.code()}") }
                _uiState.update { it.copy(busy = false, message = "Auftrag zurueckgestellt") }
                // Called only after the request succeeds. On failure the
                // caller stays and the error is shown.
                onDone()
            } catch (e: Exception) {
                // Any failure keeps the operator on the order, with busy cleared.
                _uiState.update { it.copy(busy = false, error = "Zurückstellen fehlgeschlagen: ${e.message}") }
            }
        }
    }

    /** Sperr-Hinweis schliessen. */
    fun dismissLockPrompt() {
        _uiState.update { it.copy(lockPrompt = null) }
    }

    /** Lock-Konflikt-Hinweis: den gesperrten Auftrag uebernehmen und oeffnen. */
    fun takeoverOrder() {
        // The lock prompt is closed before the order is reopened, so the new openOrder does not
        // show it again.
        val orderId = _uiState.value.lockPrompt?.orderId ?: return
        _uiState.update { it.copy(lockPrompt = null) }
        openOrder(orderId, takeover = true)
    }

    /** Fehlbestand-Bestaetigungs-Dialog abbrechen. */
    fun dismissShortfallConfirm() {
        // Cancelling discards the buffered scan together with the dialog.
        _uiState.update { it.copy(shortfallConfirmIndex = null, shortfallConfirmCode = null) }
    }

    /**
     * Nimmt den Fehlbestand der bestaetigten Position zurueck, loescht ihn im Backend und
     * verarbeitet einen gepufferten Scan anschliessend erneut.
     */
    fun confirmShortfallOverride() {
        // The local shortfall is cleared at once, and the backend clear runs asynchronously. The
        // replayed scan then sees no shortfall and goes on through the location and counting
        // checks.
        val s = _uiState.value
        val index = s.shortfallConfirmIndex ?: return
        val pendingCode = s.shortfallConfirmCode
        _uiState.update { state ->
            val updated = state.items.toMutableList()
            val row = updated.getOrNull(index) ?: return@update state
            updated[index] = row.copy(
                dto = row.dto.copy(shortfallQuantity = null),
            )
            state.copy(
                shortfallConfirmIndex = null, shortfallConfirmCode = null,
                message = "Fehlbestand zurückgenommen — bitte weiter scannen", items = updated
            )
        }
        persistShortfall(index, clear = true)
        // ein gepufferter Scan, der den Dialog ausgeloest hat, wird danach normal verarbeitet
        if (!pendingCode.isNullOrBlank()) onScan(pendingCode)
    }

    /** Setzt oder loescht ([clear]) den Fehlbestand der Position im Backend und uebernimmt die Antwort. */
    private fun persistShortfall(index: Int, clear: Boolean, reason: String? = null) {
        // Needs an article id and an open order. When either is missing, nothing is sent and
        // nothing local changes.
        val articleId = _uiState.value.items.getOrNull(index)?.dto?.articleId ?: return
        val orderId = _uiState.value.orderId ?: return
        viewModelScope.launch {
            try {
                val res = api.packSetShortfall(orderId, MdeShortfallRequest(articleId, clear, reason))
                // The shortfall quantity and reason are taken from the server response, not from
                // the request. Clearing always removes both reason fields.
                val qty = res.body()?.shortfallQuantity
                // If the response is unsuccessful or an exception is thrown, the row keeps its
                // local value and an error is shown.
                if (res.isSuccessful) {
                    val uebernommen = res.body()?.reason
                    _uiState.update { state ->
                        val list = state.items.toMutableList()
                        val row = list.getOrNull(index) ?: return@update state
                        // The readable label is looked up in the loaded reason list by key. An
                        // unknown key leaves the label null.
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
                } else {
                    // No body error is passed, so the text comes from the error body or the
                    // fallback.
                    _uiState.update { it.copy(error = serverText(res, null, "Fehlbestand nicht gespeichert")) }
                }
            } catch (e: Exception) {
                _uiState.update { it.copy(error = "Fehlbestand nicht gespeichert (${e.message ?: "Netzwerkfehler"})") }
            }
        }
    }

    // ----- Checkliste: manuelle Mengenänderung -----

    /** Manuell +1 (nur in Abhängigkeit von allowManualQuantity). */
    fun manualAdd(index: Int) {
        // Only allowed when manual quantities are permitted, and only on a line that is not done
        // yet.
        val s = _uiState.value
        if (!s.allowManualQuantity) return
        val item = s.items.getOrNull(index) ?: return
        if (item.done) return
        // The +1 goes through applyCount like a scan, so it may be booked on the server or open
        // the lot choice first.
        applyCount(index, item.currentQty + 1)
    }

    /**
     * Manuell −1. Nicht erlaubt, während eine Buchung läuft.
     * Mit Auftrags- und Artikelbezug wird der zuletzt gebuchte Bestand auf dem
     * Server zurückgenommen; erst bei Erfolg sinkt die gezählte Menge.
     */
    fun manualRemove(index: Int) {
        // Blocked while a booking runs or when nothing is counted on the line.
        val s = _uiState.value
        val item = s.items.getOrNull(index) ?: return
        if (item.currentQty <= 0 || s.booking) return

        val orderId = s.orderId
        val articleId = item.dto.articleId
        // The last allocation with a positive quantity names the lot whose piece is returned.
        val lastAlloc = item.lotAllocations.lastOrNull { it.quantity > 0 }

        // Fallback ohne Backend-Bezug: nur lokal zurücksetzen.
        if (orderId == null || articleId == null) {
            // Without an order or an article id there is nothing to revert on the server, so only
            // the local count is lowered.
            applyCountLocal(index, item.currentQty - 1)
            return
        }

        _uiState.update { it.copy(booking = true, error = null) }
        viewModelScope.launch {
            val resp = runCatching {
                val lot = lastAlloc?.lot
                // The revert always returns exactly one piece. The location comes from the lot,
                // otherwise the line's first storage location. Unlike bookAndCount, the active
                // location is not used.
                val request = MdePackScanRequest(
                    articleId = articleId,
                    quantity = 1,
                    expiryDate = lot?.expiryDate,
                    batchNumber = lot?.batchNumber,
                    locationCode = lot?.locationCode ?: item.dto.storageLocations.firstOrNull(),
                    clientRequestId = UUID.randomUUID().toString(),
                    warehouseId = warehouseRepository.getActiveWarehouseId(),
                )
                api.packScanRevert(orderId, request)
            }.getOrNull()
            val body = resp?.body()
            if (resp?.isSuccessful == true && body?.success == true) {
                _uiState.update { st ->
                    val items = st.items.toMutableList()
                    val cur = items.getOrNull(index)
                    if (cur != null) {
                        // Example: allocations [lot1:2, lot2:1] become [lot1:2], and [lot1:2]
                        // becomes [lot1:1].
                        val allocs = cur.lotAllocations.toMutableList()
                        val lastIdx = allocs.indexOfLast { it.quantity > 0 }
                        if (lastIdx >= 0) {
                            val a = allocs[lastIdx]
                            if (a.quantity <= 1) allocs.removeAt(lastIdx)
                            else allocs[lastIdx] = a.copy(quantity = a.quantity - 1)
                        }
                        items[index] = cur.copy(lotAllocations = allocs)
                        st.copy(booking = false, items = items)
                    } else st.copy(booking = false)
                }
                // Lokale Checkliste auf den neuen Bestands-Stand nachziehen.
                applyCountLocal(index, (_uiState.value.items[index].currentQty - 1).coerceAtLeast(0))
            } else {
                sounds.error()
                _uiState.update {
                    it.copy(
                        booking = false,
                        error = body?.error ?: "Nicht zurückgebucht — bitte erneut versuchen.",
                    )
                }
            }
        }
    }

    /** Zählt die restliche offene Menge der Position hinzu. */
    fun addRemaining(index: Int) {
        // Adds all remaining pieces in one count. Does nothing when manual quantities are not
        // allowed or nothing remains.
        val s = _uiState.value
        if (!s.allowManualQuantity) return
        val item = s.items.getOrNull(index) ?: return
        if (item.remaining <= 0) return
        applyCount(index, item.currentQty + item.remaining)
    }

    /**
     * Setzt die durch manuellen Check gezählte Menge.
     *
     * Im Modus „ask" wird vor dem Buchen nach dem Los gefragt, sofern hier
     * wählbare Lose liegen und die Menge über den bereits zugeordneten Bestand
     * hinausgeht. Sonst wird eine Erhöhung gebucht, eine Verringerung nur lokal
     * übernommen.
     */
    private fun applyCount(index: Int, newQty: Int, note: String? = null) {
        // Decides between three paths: ask for a lot, book the increase on the server, or set a
        // decrease only locally.
        val s = _uiState.value
        val item = s.items[index]
        val allocated = item.lotAllocations.sumOf { it.quantity }
        // Los-Rückfrage nur bei mehr als nur dem zuvor reservierten Bestand.
        val biggerThanAllocated = newQty > item.currentQty && newQty > allocated
        val lots = lotsHere(s, item)
        // The lot dialog opens only in "ask" mode, and only when lots exist at this location. The
        // target quantity and note wait in pending fields.
        if (biggerThanAllocated && lots.isNotEmpty() && s.expirySelectionMode == "ask") {
            _uiState.update {
                it.copy(
                    expiryChoiceIndex = index,
                    expiryChoiceLots = lots,
                    pendingCountQty = newQty,
                    pendingCountNote = note,
                )
            }
            return
        }
        // Increases are booked on the server. Decreases and unchanged counts are applied only
        // locally.
        val delta = newQty - item.currentQty
        if (delta > 0) bookAndCount(index, delta, null, note) else applyCountLocal(index, newQty, note)
    }

    /**
     * Setzt die gezählte Menge nur lokal, ohne Buchung.
     */
    private fun applyCountLocal(index: Int, newQty: Int, note: String? = null) {
        // Sets the count without any server call. The sound and the check-in follow-up depend on
        // the new count.
        val s = _uiState.value
        val item = s.items.getOrNull(index) ?: return
        // Example: required 10 with 4 already packed allows 0 to 6 in the current carton. A
        // request for 8 is stored as 6.
        val capped = newQty.coerceIn(0, item.required - item.packedQty)
        val newItems = s.items.toMutableList().also { it[index] = item.copy(currentQty = capped) }
        // When every line is done after this count, "Alle Artikel bearbeitet" is added to the
        // message.
        val allDone = newItems.all { it.done }
        // Fertig gezählte Position meldet sich mit dem Abschluss-Ton, sonst normaler Scan-Ton.
        if (capped + item.packedQty >= item.required) sounds.bookingComplete() else sounds.scanSuccess()

        // The caller's note and the all-done text are joined with " · ". With neither, the message
        // is cleared.
        val feedback = listOfNotNull(
            note,
            if (allDone) "Alle Artikel bearbeitet" else null,
        ).takeIf { it.isNotEmpty() }?.joinToString(" · ")

        // The updated items are computed outside this update and written into it, together with
        // the check-in follow-up.
        _uiState.update { state ->
            val cur = newItems[index]
            // Noch offene Menge dieser Position nach der neuen Zählung.
            val checkInRemaining = (cur.required - cur.packedQty - cur.currentQty).coerceAtLeast(0)
            // The check-in stays open only for the line in check-in while pieces are still open on
            // it.
            val hit = state.checkInIndex == index && checkInRemaining > 0
            // Ein ganzes Gebinde passt nur, wenn mindestens so viel offen ist, wie es fasst.
            val wholeUnit = hit && state.checkInFactor > 1 && checkInRemaining >= state.checkInFactor
            // A bundle that no longer fits turns into a request to scan the pieces one by one.
            // Otherwise the note from the opening scan stays.
            val checkInSuggestion = when {
                !hit -> null
                state.checkInFactor > 1 && !wholeUnit ->
                    "${state.checkInUnitLabel ?: "Gebinde"} fasst ${state.checkInFactor} Stk., " +
                        "offen sind nur $checkInRemaining — bitte einzeln scannen"
                else -> state.checkInNote
            }
            // Example: 10 still open with a bundle of 4 and full prefill gives 2 bundles. Without
            // a bundle it gives 10. Without full prefill it gives 1.
            val quantity = when {
                !hit -> state.quantityInput
                state.quantityEntry && state.quantityPrefill != "one" ->
                    if (wholeUnit) (checkInRemaining / state.checkInFactor).coerceAtLeast(1)
                    else checkInRemaining.coerceAtLeast(1)
                else -> 1
            }
            val upd = state.copy(
                error = null,
                message = feedback,
                items = newItems,
                checkInIndex = if (hit) index else null,
                quantityInput = quantity,
                checkInFactor = if (wholeUnit) state.checkInFactor else 1,
                checkInUnitLabel = if (wholeUnit) state.checkInUnitLabel else null,
                checkInNote = checkInSuggestion,
            )
            // An open check-in keeps the focus on its line.
            if (hit) return@update upd
            // Otherwise guided packing moves the focus on, and plain quantity entry resets the
            // quantity to 1.
            when {
                upd.guidedPacking -> advanceGuide(upd, index)
                upd.quantityEntry -> upd.copy(quantityInput = 1)
                else -> upd
            }
        }
    }

    // ----- Bildaufnahme -----

    /**
     * Paket-Index, an den ein aufgenommenes Foto gehängt wird: im
     * Verpackungsschritt mit genau einem Paket dieses Paket, sonst der Index
     * nach dem höchsten vorhandenen.
     */
    private fun photoTargetIndex(s: PackUiState): Int = when {
        // Example: on the packaging step with one package, index 2, that package gets the photo.
        // Packages with indices 1 and 2 on another step give 3, and no packages give 1.
        s.step == PackStep.PACKAGING && s.packages.size == 1 -> s.packages.first().index
        else -> 1 + (s.packages.maxOfOrNull { it.index } ?: 0)
    }

    /**
     * A new capture replaces any photo already in that slot. The list stays sorted by slot, and
     * the upload starts straight away.
     */
    fun capturePackagePhoto(slot: Int, bitmap: Bitmap) {
        val s = _uiState.value
        if (s.orderId == null) return
        // Large camera bitmaps are scaled down before the preview is stored and before upload.
        val scaled = bitmap.scaleForUpload()
        // The slot title comes from photoSlotsEffective. A slot that is not listed there gets no
        // title.
        val name = s.photoSlotsEffective.find { d -> d.slot == slot }?.title
        _uiState.update {
            it.copy(
                error = null,
                packagePhotos = (it.packagePhotos.filterNot { p -> p.slot == slot } +
                    PackagePhotoState(slot, name, scaled, null, uploading = true, uploadError = null))
                    .sortedBy { p -> p.slot },
            )
        }
        uploadPackagePhoto(slot, scaled)
    }

    /** Neuer Upload-Versuch fuer ein bestehendes Foto nach fehlgeschlagenem Upload. */
    fun retryPackagePhotoUpload(slot: Int) {
        // A retry is allowed only for a photo that is not uploading and has no key yet. The stored
        // preview bitmap is uploaded again.
        val photo = _uiState.value.packagePhotos.find { it.slot == slot } ?: return
        if (photo.uploading || photo.photoKey != null) return
        _uiState.update { state ->
            state.copy(
                packagePhotos = state.packagePhotos.map {
                    if (it.slot == slot) it.copy(uploading = true, uploadError = null) else it
                },
            )
        }
        uploadPackagePhoto(slot, photo.preview)
    }

    fun clearPackagePhoto(slot: Int) {
        _uiState.update {
            it.copy(packagePhotos = it.packagePhotos.filterNot { p -> p.slot == slot })
        }
    }

    /**
     * The target package index and the upload id are fixed before the launch. The same id is used
     * for every gateway-timeout retry of this upload.
     */
    private fun uploadPackagePhoto(slot: Int, bitmap: Bitmap) {
        val s = _uiState.value
        val id = s.orderId ?: return
        val target = photoTargetIndex(s)
        val clientUploadId = UUID.randomUUID().toString()
        viewModelScope.launch {
            try {
                // JPEG encoding and Base64 run on the IO dispatcher so the main thread is not
                // blocked.
                val jpegBase64 = withContext(Dispatchers.IO) { encodeBase64(bitmap) }
                val resp = retryOnGatewayTimeout {
                    uploadPackPhoto(api, id, target, jpegBase64, slot, clientUploadId)
                }
                val photoBody = resp.body()
                // An upload counts only with a non-blank photo key, since the key is what later
                // links the photo to a package.
                if (resp.isSuccessful && photoBody?.success == true &&
                    !photoBody.photoKey.isNullOrBlank()
                ) {
                    _uiState.update { state ->
                        state.copy(
                            packagePhotos = state.packagePhotos.map {
                                if (it.slot == slot) it.copy(
                                    uploading = false,
                                    title = photoBody.title ?: it.title,
                                    photoKey = photoBody.photoKey,
                                    uploadError = null,
                                ) else it
                            },
                        )
                    }
                } else {
                    // Failure keeps the preview with its error text, so retryPackagePhotoUpload
                    // can send it again.
                    val err = serverText(resp, photoBody?.error, "Foto konnte nicht abgelegt werden")
                    _uiState.update { state ->
                        state.copy(
                            packagePhotos = state.packagePhotos.map {
                                if (it.slot == slot) it.copy(uploading = false, uploadError = err) else it
                            },
                        )
                    }
                }
            } catch (e: Exception) {
                _uiState.update { state ->
                    state.copy(
                        packagePhotos = state.packagePhotos.map {
                            if (it.slot == slot) it.copy(uploading = false, uploadError = e.message ?: "Netzwerkfehler") else it
                        },
                    )
                }
            }
        }
    }

    private fun currentPackageWeightKg(s: PackUiState): Double =
        s.items.sumOf { it.dto.unitWeightKg * it.currentQty }

    /** Verkleinert auf hoechstens [maxEdge] Pixel an der laengsten Kante; bei Fehler bleibt das Original. */
    private fun Bitmap.scaleForUpload(maxEdge: Int = 1600): Bitmap {
        // Example: a 4000×3000 bitmap becomes 1600×1200. A bitmap whose longest edge is 1600 or
        // less, or whose size is not positive, is returned as it is.
        val longEdge = maxOf(width, height)
        if (longEdge <= maxEdge || longEdge <= 0) return this
        val ratio = maxEdge.toDouble() / longEdge
        val w = (width * ratio).toInt().coerceAtLeast(1)
        val h = (height * ratio).toInt().coerceAtLeast(1)
        // If scaling fails, the original bitmap is used.
        return runCatching { Bitmap.createScaledBitmap(this, w, h, true) }.getOrDefault(this)
    }

    /**
     * The carton weight field holds only digits and at most one decimal point.
     */
    fun setCurrentWeight(text: String) {
        _uiState.update { it.copy(currentWeightInput = sanitizeDecimal(text)) }
    }

    /**
     * Checks run in order before anything is sent: an open order, not busy, at least one unit
     * counted, all serial numbers present, all required photos present. The first check that fails
     * shows its error.
     */
    fun finishCurrentPackage(nextStep: PackStep?) {
        val state = _uiState.value
        val orderId = state.orderId ?: return
        if (state.busy) return
        if (state.currentPackageUnits <= 0) {
            _uiState.update { it.copy(error = "Für dieses Packstück ist noch nichts erfasst") }
            return
        }
        val missingSerial = state.missingSerialItems.firstOrNull()
        if (missingSerial != null) {
            val missing = missingSerial.serialsMissing
            _uiState.update {
                it.copy(error = "${missingSerial.dto.name ?: missingSerial.dto.sku}: noch $missing Seriennummer(n) erfassen")
            }
            return
        }
        // Pflichtfotos der Vorlage müssen vor dem Sichern des Packstücks vorliegen.
        state.missingRequiredPhotoSlots.firstOrNull()?.let { slot ->
            _uiState.update { it.copy(error = "Pflichtfoto fehlt: ${slot.title ?: "Foto ${slot.slot}"}") }
            return
        }
        // Without an entered weight, the expected weight is used if there is one.
        val currentWeight = state.currentWeightInput.toDoubleOrNull()
            ?: state.currentPackageExpectedKg.takeIf { it > 0 }

        // Package lines are built from the snapshot before the launch. Lines without an article id
        // are left out.
        val packageItems = state.items
            .filter { it.currentQty > 0 }
            .flatMap { item ->
                val id = item.dto.articleId ?: return@flatMap emptyList<MdePackPackageItemDto>()
                item.toPackageItems(id)
            }

        // busy is set only inside the coroutine, so the busy guard above does not cover calls made
        // in quick succession before it runs.
        viewModelScope.launch {
            _uiState.update { it.copy(busy = true, error = null, message = null) }
            try {
                // The first photo with a key goes in the single photoKey field. All photos with
                // keys also go, with their slots, in the photos list.
                val firstPhoto = state.packagePhotos.firstOrNull { it.photoKey != null }
                val resp = api.addMdePackPackage(
                    orderId,
                    MdePackAddPackageRequest(
                        weightKg = currentWeight,
                        items = packageItems,
                        photoKey = firstPhoto?.photoKey,
                        photos = state.packagePhotos
                            .mapNotNull { ph -> ph.photoKey?.let { MdePackPhotoRefDto(it, ph.slot) } },
                        cartonTypeId = state.packagingId,
                        packageKind = state.packagingKind,
                    ),
                )
                val body = resp.body()
                if (resp.isSuccessful && body?.success == true) {
                    sounds.bookingComplete()
                    // Photos without a key were not uploaded.
                    val missed = state.packagePhotos.count { it.photoKey == null }
                    // Photos without a key were never uploaded. The count is appended to the
                    // success message, for example " — 2 Fotos wurden NICHT übertragen".
                    val hint = when {
                        missed == 0 -> ""
                        missed == 1 -> " — ein Foto wurde NICHT übertragen"
                        else -> " — $missed Fotos wurden NICHT übertragen"
                    }
                    // Each line's current count moves into packedQty. For example, packed 2 and
                    // current 3 become packed 5 and current 0. Lot allocations, serials and photos
                    // are reset for the next carton.
                    _uiState.update {
                        it.copy(
                            busy = false,
                            step = nextStep ?: it.step,
                            currentWeightInput = "",
                            packages = body.packages,
                            items = it.items.map { item ->
                                item.copy(
                                    packedQty = item.packedQty + item.currentQty,
                                    currentQty = 0,
                                    lotAllocations = emptyList(),
                                    serials = emptyList(),
                                )
                            },
                            packagePhotos = emptyList(),
                            message = "Packstück ${body.index ?: body.packages.size} gesichert$hint",
                        )
                    }
                } else {
                    sounds.error()
                    _uiState.update {
                        it.copy(
                            busy = false,
                            error = serverText(resp, body?.error, "Packstück konnte nicht gespeichert werden"),
                        )
                    }
                }
            } catch (e: Exception) {
                sounds.error()
                _uiState.update {
                    it.copy(
                        busy = false,
                        error = e.message ?: "Netzwerkfehler",
                    )
                }
            }
        }
    }

    // Package merge, step navigation, non-collectable and carrier selection handlers and the
    // helpers that pick default packaging.
    fun mergePackage(fromIndex: Int, targetIndex: Int) {
        // A merge is refused while busy or without an open order. The server returns the new
        // package list, which replaces the local one.
        val s = _uiState.value
        val orderId = s.orderId ?: return
        if (s.busy) return
        viewModelScope.launch {
            // Any merge source selected in the UI is cleared when the request starts.
            _uiState.update { it.copy(busy = true, error = null, mergeSourceIndex = null) }
            try {
                val resp = api.mergeMdePackPackage(
                    orderId,
                    fromIndex,
                    MdePackMergeRequest(targetIndex = targetIndex),
                )
                val body = resp.body()
                if (resp.isSuccessful && body?.success == true) {
                    _uiState.update {
                        it.copy(
                            busy = false,
                            message = "Packstück $fromIndex in Packstück $targetIndex überführt",
                            packages = body.packages,
                        )
                    }
                } else {
                    _uiState.update {
                        it.copy(
                            busy = false,
                            error = serverText(
                                resp,
                                body?.error,
                                "Packstücke konnten nicht zusammengeführt werden",
                            ),
                        )
                    }
                }
            } catch (e: Exception) {
                _uiState.update { it.copy(busy = false, error = e.message ?: "Netzwerkfehler") }
            }
        }
    }

    /** Wechselt in die Packstück-Übersicht. */
    fun showPackagesOverview() {
        // Only switches the step and clears messages. Counts and packages stay as they are.
        _uiState.update {
            it.copy(
                step = PackStep.PACKAGES,
                error = null,
                message = null,
            )
        }
    }

    /** Neues Packstück beginnen und erneut scannen lassen. */
    fun startNextPackage() {
        // Goes back to scanning for a new carton. The counts already in the current carton stay.
        _uiState.update {
            it.copy(
                step = PackStep.PACKING,
                error = null,
                message = null,
            )
        }
    }

    /**
     * Wechselt zur Verpackungsauswahl; ein offenes Packstück wird vorher abgeschlossen.
     * Ein leeres Gewichtsfeld wird mit dem berechneten Gewicht vorbelegt.
     */
    fun proceedToPackaging() {
        // Every line must be handled first.
        val s = _uiState.value
        if (!s.allScanned) {
            _uiState.update { it.copy(error = "Noch nicht alle Artikel bearbeitet") }
            return
        }
        // An open carton is finished first, and the step changes only after that save succeeds.
        // With no carton and no packages an error is shown.
        if (s.currentPackageUnits > 0) {
            finishCurrentPackage(PackStep.PACKAGING)
        } else if (s.packages.isEmpty()) {
            _uiState.update { it.copy(error = "Kein Packstück erfasst") }
        } else {
            _uiState.update {
                it.copy(
                    step = PackStep.PACKAGING,
                    error = null,
                    message = null,
                    weightInput = if (it.weightInput.isBlank()) {
                        // An empty weight field is filled from the packed weight. Example: 3 ×
                        // 0.25 kg plus 2 × 1.1 kg gives "2.95". A total of 0 leaves the field
                        // empty.
                        it.items.sumOf { i -> i.dto.unitWeightKg * i.packedQty }.takeIf { kg -> kg > 0.0 }?.let { kg -> formatKg(kg) }
                            ?: it.weightInput
                    } else {
                        it.weightInput
                    },
                )
            }
        }
    }

    /** Bestätigt alle Positionen der Gruppe oder hebt die Bestätigung auf, wenn bereits alle bestätigt sind. */
    fun toggleNonCollectableGroup(group: MdePackNonCollectableGroupDto) {
        // If every position of the group is already confirmed, all are unconfirmed. Otherwise all
        // are confirmed. An empty group is never "all confirmed", so it only adds nothing.
        val ids = group.positions.map { it.orderItemId }
        _uiState.update { s ->
            val alleBestaetigt = ids.isNotEmpty() && ids.all { it in s.confirmedNonCollectable }
            s.copy(
                error = null,
                confirmedNonCollectable = if (alleBestaetigt)
                    s.confirmedNonCollectable - ids.toSet()
                else
                    s.confirmedNonCollectable + ids,
            )
        }
    }

    /** Toggelt eine einzelne ausgewählte Nicht-versendbar-Position für den Auftrag. */
    fun toggleNonCollectablePosition(orderItemId: String) {
        // Flips one position id in or out of the confirmed set.
        _uiState.update { s ->
            s.copy(
                error = null,
                confirmedNonCollectable = if (orderItemId in s.confirmedNonCollectable)
                    s.confirmedNonCollectable - orderItemId
                else
                    s.confirmedNonCollectable + orderItemId,
            )
        }
    }

    /** Klappt eine Artikel-Checkliste auf/zu. */
    fun toggleNonCollectableExpanded(articleKey: String) {
        // Flips whether one article's checklist is expanded. This only affects the display.
        _uiState.update { s ->
            s.copy(
                expandedNonCollectable = if (articleKey in s.expandedNonCollectable)
                    s.expandedNonCollectable - articleKey
                else
                    s.expandedNonCollectable + articleKey,
            )
        }
    }

    /** Zurück ins Feld-Scannen (das bereits erzeugte Packstück bleibt bestehen). */
    fun backToPacking() {
        // Packages already created stay when going back to scanning.
        _uiState.update { it.copy(step = PackStep.PACKING, error = null, message = null) }
    }

    /** Von der Verpackungsauswahl zurück in die Packstück-Übersicht. */
    fun backToPackages() {
        // Only the step changes. The packaging choice stays.
        _uiState.update {
            it.copy(
                step = PackStep.PACKAGES,
                error = null,
                message = null,
            )
        }
    }

    /**
     * Overrides the preselected carrier with the operator's choice.
     */
    fun selectCarrier(carrier: String) {
        _uiState.update { it.copy(error = null, selectedCarrier = carrier) }
    }

    /** Packstückart der Versandart: aus dem Katalogeintrag ihres Standardkartons, sonst ihre Standardart. */
    private fun vorgabeArt(
        method: MdePackShippingMethodDto?,
        katalog: List<MdePackPackagingOptionDto>,
    ): String? =
        katalog.firstOrNull { it.id.equals(method?.defaultCartonTypeId, true) }
            ?.kind ?: method?.defaultPackageKind?.takeIf { it.isNotBlank() }

    /** Standardkarton der Versandart, sofern er im Katalog vorkommt. */
    private fun vorgabeMittel(
        method: MdePackShippingMethodDto?,
        katalog: List<MdePackPackagingOptionDto>,
    ): String? {
        // A blank or missing default id gives null. A match is found without regard to case and
        // returns the catalog's own spelling of the id.
        val id = method?.defaultCartonTypeId?.takeIf { it.isNotBlank() } ?: return null
        val dto = katalog.firstOrNull { it.id.equals(id, true) }
        return dto?.id
    }

    /** Packmittel-Auswahl je Art: eindeutiges Default inline, sonst null. */
    fun selectPackagingKind(kind: String) = _uiState.update {
        // The option is set only if exactly one catalog entry has this kind. For example, two
        // boxes of the kind leave packagingId null until one is chosen.
        val defaults = it.packagingOptions.filter { o -> o.kind == kind }.singleOrNull()
        it.copy(
            packagingKind = kind,
            packagingId = defaults?.id,
            packagingTouched = true,
        )
    }

    /**
     * An unknown option id leaves the state unchanged. A match sets both kind and id and marks the
     * packaging as chosen by hand.
     */
    fun selectPackagingOption(optionId: String) = _uiState.update {
        val option = it.packagingOptions.firstOrNull { o -> o.id.equals(optionId, ignoreCase = true) }
            ?: return@update it
        it.copy(packagingKind = option.kind, packagingId = option.id, packagingTouched = true)
    }

    /** Operator überschreibt das vorgeschlagene Versandart-Paar selbst. */
    fun selectShipMethod(methodId: String) = _uiState.update {
        // An unknown id leaves the whole state as it was, including any error.
        val method = it.shipMethods.firstOrNull { m -> m.id.equals(methodId, ignoreCase = true) } ?: return@update it
        // The carrier is taken from the method's strategy. If no carrier in the list matches,
        // selectedCarrier becomes null, and complete() falls back to "freight" or "manual".
        val strategyCarrier = it.carriers.firstOrNull { c -> c.carrier == method.carrier }
        // Hat der Operator das Packmittel schon selbst gewählt, bleibt seine Wahl stehen.
        val weitereVorgabe = !it.packagingTouched
        it.copy(
            selectedShipMethodId = method.id,
            selectedCarrier = strategyCarrier?.carrier,
            shipMode = if (method.carrierType == "freight") ShipMode.FREIGHT else ShipMode.PARCEL,
            packagingKind = if (weitereVorgabe) vorgabeArt(method, it.packagingOptions) else it.packagingKind,
            packagingId = if (weitereVorgabe) vorgabeMittel(method, it.packagingOptions) else it.packagingId,
            error = null,
        )
    }

    /** Operator wählt Parcel oder Freight. */
    fun setShipMode(mode: ShipMode) = _uiState.update { it.copy(shipMode = mode, error = null) }

    /** Packstück-Gewicht, als Dezimaltext bereinigt. */
    fun setWeight(text: String) = _uiState.update {
        // The order-level weight is cleaned the same way as the carton weight.
        it.copy(weightInput = sanitizeDecimal(text))
    }

    /**
     * Closing the partial-shipment question does not send the completion.
     */
    fun dismissPartialAsk() = _uiState.update { it.copy(partialAsk = null) }

    /**
     * The question is closed first, then the completion is sent again with the partial shipment
     * confirmed.
     */
    fun confirmPartialAndComplete() {
        _uiState.update { it.copy(partialAsk = null) }
        complete(partialConfirmed = true)
    }

    /** Bestätigt die Sendung via MDE-Endpoint. */
    fun complete(partialConfirmed: Boolean) {
        // Guards before any request: an open order, not busy, a method chosen when methods exist,
        // at least one package, and all additional items confirmed.
        val s = _uiState.value
        val orderId = s.orderId ?: return
        if (s.busy) return // Doppel-Tap-Schutz
        // A missing method blocks completion only when the order actually offers methods.
        if (s.selectedShipMethodId.isNullOrBlank() && s.shipMethods.isNotEmpty()) {
            _uiState.update { it.copy(error = "Bitte Versandart wählen") }; return
        }
        // A blank or missing carrier is sent as "freight" in freight mode and as "manual"
        // otherwise.
        val carrier = s.selectedCarrier?.takeIf { it.isNotBlank() }
            ?: if (s.shipMode == ShipMode.FREIGHT) "freight" else "manual"
        if (s.packages.isEmpty()) {
            _uiState.update { it.copy(error = "Kein Packstück erfasst") }; return
        }
        if (s.nonCollectableOpen) {
            _uiState.update {
                it.copy(error = "Bitte zuerst bestätigen, was zusätzlich mitgeht (Pfand, Zuschläge)")
            }
            return
        }
        // A weight that cannot be parsed, including an empty field, is sent as null.
        val weightKg = s.weightInput.toDoubleOrNull()
        // With several packages, no order-level weight and no photos are sent, since each package
        // already carries its own.
        val multiPackage = s.packages.size > 1

        viewModelScope.launch {
            // The screen switches to SUBMITTING before the local record is written and before the
            // request.
            _uiState.update {
                it.copy(
                    step = PackStep.SUBMITTING,
                    busy = true,
                    error = null,
                    message = null,
                )
            }
            // Eine ID für alle Versuche desselben Abschlusses.
            val requestId = java.util.UUID.randomUUID().toString()
            // Photo references are pairs of slot and key, taken only from photos that were
            // uploaded and only for single-package orders.
            val fotoRefs = if (multiPackage) emptyList()
                else s.packagePhotos.mapNotNull { it.photoKey?.let { key -> it.slot to key } }

            // Abschluss vormerken, damit der Worker ihn bei einem Ausfall nachholen kann.
            // Vorbereitung ist best effort – der Abschluss selbst darf daran
            // nie scheitern.
            val abgesichert = runCatching {
                // The pending record uses the same request id as the call. A failed insert only
                // sets abgesichert to false and never stops the completion.
                pendingCompletions.insertIfNew(
                    PendingPackCompletion(
                        clientRequestId = requestId,
                        orderId = orderId,
                        orderNumber = s.orderNumber,
                        carrier = carrier,
                        shipMode = s.shipMode.apiValue,
                        weightKg = if (multiPackage) null else weightKg,
                        photoKey = fotoRefs.firstOrNull()?.second,
                        photoKeysJson = fotoRefs.takeIf { it.isNotEmpty() }
                            ?.let { refs ->
                                JSONArray().apply {
                                    // Example: slot 1 with key "k1" becomes
                                    // [{"key":"k1","slot":1}].
                                    refs.forEach { (slot, key) ->
                                        put(JSONObject().put("key", key).put("slot", slot))
                                    }
                                }.toString()
                            },
                        confirmedNonCollectableJson = s.nonCollectable.takeIf { it.isNotEmpty() }
                            ?.let { JSONArray(s.confirmedNonCollectable.toList()).toString() },
                        partialConfirmed = partialConfirmed,
                        createdAt = System.currentTimeMillis(),
                        lastAttemptAt = null,
                        attempts = 0,
                        lastError = null,
                    ),
                )
            }.isSuccess

            // The request id stays the same across gateway-timeout retries and the worker's later
            // attempts.
            try {
                // Bei Gateway-Timeout wird der Aufruf wiederholt; jeder neue
                // Versuch erscheint als Info-Meldung.
                val resp = retryOnGatewayTimeout(
                    onRetry = { attempt, max ->
                        _uiState.update {
                            // Each retry shows its attempt number, for example "erneuter Versuch
                            // 2/3".
                            it.copy(message = "Server-Zeitüberschreitung – erneuter Versuch $attempt/$max …")
                        }
                    },
                    call = {
                        completePackRequest(api, orderId, carrier, s, weightKg, fotoRefs, requestId, partialConfirmed)
                    },
                )
                // Only a response with an HTTP success, a body and the body's success flag counts
                // as completed.
                val body = resp.body()
                // On success the pending record is deleted, the labels are printed, and the step
                // becomes DONE with the response kept for reprints.
                if (resp.isSuccessful && body != null && body.success) {
                    sounds.bookingComplete()
                    // Erfolg bestätigt – der vorgemerkte Abschluss wird nicht
                    // mehr gebraucht.
                    runCatching { pendingCompletions.delete(requestId) }
                    // Direkt nach erfolgreichem Abschluss alle Labels drucken;
                    // die Rückmeldung des Drucks erscheint als Info.
                    val printMessage = printAllLabels(body)
                    // The print result replaces any retry message and is shown as info.
                    _uiState.update {
                        it.copy(
                            step = PackStep.DONE,
                            result = body,
                            message = printMessage,
                            busy = false,
                        )
                    }
                } else {
                    // Failure paths: a request to confirm a partial shipment, then server outages
                    // with the record saved, then every other error.
                    sounds.error()
                    // Rohen Server-Text auswerten, z.B. auf
                    // {"error":"partial_confirm_required",...}.
                    val rohText = runCatching { resp.errorBody()?.string() }.getOrNull()
                    // The partial-shipment request is recognised by this marker text in the raw
                    // body, and that body is then parsed into the question.
                    val rueckfrage = rohText?.takeIf { it.contains("partial_confirm_required") }
                    // For this request the pending record is kept.
                    if (rueckfrage != null) {
                        _uiState.update {
                            it.copy(
                                step = PackStep.PACKAGING,
                                partialAsk = parsePartialMissing(rueckfrage),
                                error = null,
                                busy = false,
                            )
                        }
                        return@launch
                    }
                    val serverMsg = body?.error
                        ?: runCatching {
                            rohText
                                ?.let { Regex("\"(?:error|message)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").find(it) }
                                ?.groupValues?.get(1)
                                ?.replace("\\\"", "\"")
                                ?.replace("\\u00e4", "ä")
                                ?.replace("\\u00f6", "ö")
                                ?.replace("\\u00fc", "ü")
                                ?.replace("\\u00df", "ß")
                        }.getOrNull()
                    // Server-Fehler lassen die UI auf dem Packbildschirm.
                    val serverAusfall = resp.code() in setOf(502, 503, 504, 408, 429)
                    // Statuses 502, 503, 504, 408 and 429 with a saved record are left to the
                    // worker. The step stays SUBMITTING and the screen is not blocked.
                    if (serverAusfall && abgesichert) {
                        // Der Server hat den Abschluss vielleicht schon durchgeführt;
                        // der Worker holt den vorgemerkten Abschluss nach.
                        PackCompletionWorker.runOnce(context)
                        // busy is cleared so the operator can go on working while the worker
                        // finishes the completion.
                        _uiState.update {
                            it.copy(
                                step = PackStep.SUBMITTING,
                                message = "Server antwortet gerade nicht — der Abschluss wird automatisch nachgeholt. Du kannst weiterarbeiten.",
                                error = null,
                                busy = false,
                            )
                        }
                        return@launch
                    }
                    // Vorgemerkten Abschluss nach Endfehler wieder freigeben;
                    // ein erneuter Tap erzeugt eine neue ID.
                    runCatching { pendingCompletions.delete(requestId) }
                    // For any other failure the pending record is deleted and the screen returns
                    // to PACKAGING. A new tap then creates a new id.
                    _uiState.update {
                        it.copy(
                            step = PackStep.PACKAGING,
                            error = serverMsg?.takeIf { msg -> msg.isNotBlank() }
                                ?: "Sendung konnte nicht abgeschlossen werden (HTTP ${resp.code()})",
                            busy = false,
                        )
                    }
                }
            } catch (e: Exception) {
                // An exception, such as no network, is left to the worker when the record was
                // saved. Without a saved record the operator goes back to PACKAGING with the
                // error.
                if (abgesichert) {
                    PackCompletionWorker.runOnce(context)
                    _uiState.update {
                        it.copy(
                            step = PackStep.SUBMITTING,
                            message = "Keine Verbindung — der Abschluss wird automatisch nachgeholt, sobald das Gerät wieder online ist.",
                            error = null,
                            busy = false,
                        )
                    }
                } else {
                    sounds.error()
                    // Netzwerkfehler – zurück auf den Pack-Zustand
                    // mit Fehlermeldung.
                    _uiState.update {
                        it.copy(
                            step = PackStep.PACKAGING,
                            error = e.message ?: "Netzwerkfehler",
                            busy = false,
                        )
                    }
                }
            }
        }
    }

    /**
     * Fetches one package's label from the server and prints it. A missing format is treated as
     * PDF.
     */
    fun printPackageLabel(index: Int) {
        val orderId = _uiState.value.orderId ?: return
        viewModelScope.launch {
            _uiState.update { it.copy(busy = true, error = null, message = null) }
            try {
                val resp = api.getMdePackPackageLabel(orderId, index)
                val body = resp.body()
                if (resp.isSuccessful && body != null && body.success && !body.labelBase64.isNullOrBlank()) {
                    val msg = printLabelBytes(body.labelBase64, body.labelFormat ?: "pdf")
                    _uiState.update { it.copy(busy = false, message = "Packstück $index: $msg") }
                } else {
                    _uiState.update { it.copy(busy = false, error = serverText(resp, body?.error, "Etikett konnte nicht erzeugt werden")) }
                }
            } catch (e: Exception) {
                _uiState.update { it.copy(busy = false, error = e.message ?: "Netzwerkfehler") }
            }
        }
    }

    // Druckt Etikett-Bytes. PDF wird lokal auf eine Bitmap gerendert (PdfRenderer) und über
    // BitmapZplEncoder in ZPL umgewandelt. Bei rohem ZPL senden wir direkt.
    private suspend fun printLabelBytes(base64: String, format: String): String {
        // Base64 that cannot be decoded does not throw. It is returned as a message.
        val bytes = try {
            Base64.decode(base64, Base64.DEFAULT)
        } catch (e: Exception) {
            return "Druckdaten unlesbar"
        }
        // Any format other than PDF is sent to the printer unchanged.
        if (!format.equals("pdf", ignoreCase = true)) {
            // Rohes ZPL
            return labelPrinter.sendBytes(bytes)
        }
        // PDF lokal rendern → ZPL-Grafik
        val bitmap = withContext(Dispatchers.IO) {
            // Rendering writes a temporary file and runs on the IO dispatcher. A null result means
            // the PDF could not be rendered.
            renderPdfToBitmap(bytes)
        } ?: return "Etikett erstellt — PDF konnte nicht aufbereitet werden"
        // The finally block recycles the bitmap in both cases, after the ZPL was built and also
        // after a failure, before the catch returns.
        val zpl = try {
            BitmapZplEncoder.encode(bitmap)
        } catch (e: Exception) {
            return "Etikett erstellt — Umwandlung fehlgeschlagen: ${e.message ?: "unbekannt"}"
        } finally {
            bitmap.recycle()
        }
        // Whatever the printer reports becomes the info text.
        return labelPrinter.sendBytes(zpl)
    }

    // Rendert die erste Seite eines PDF-Byte-Arrays auf eine Bitmap (für ZPL-Grafik).
    // PdfRenderer braucht eine Datei → temporär in den Cache schreiben. Seitenmaße sind in
    // PDF-Punkten (72/Zoll) → auf ~203 dpi (Druckerauflösung) hochskalieren für scharfe Schrift.
    private fun renderPdfToBitmap(pdfBytes: ByteArray): Bitmap? {
        // Only the first page is rendered. The page, renderer, descriptor and temporary file are
        // released in finally, whatever the outcome.
        var tmp: File? = null
        var pfd: ParcelFileDescriptor? = null
        var renderer: PdfRenderer? = null
        var page: PdfRenderer.Page? = null
        return try {
            tmp = File.createTempFile("packlabel", ".pdf", context.cacheDir)
            tmp.writeBytes(pdfBytes)
            pfd = ParcelFileDescriptor.open(tmp, ParcelFileDescriptor.MODE_READ_ONLY)
            renderer = PdfRenderer(pfd)
            // An empty PDF returns null here, and the finally block still cleans up.
            if (renderer.pageCount == 0) return null
            page = renderer.openPage(0)
            // Points are scaled to about 203 dpi. For example, a page 288 points wide becomes
            // about 812 pixels.
            val scale = 203f / 72f   // PDF-Punkte → ~203 dpi Druckerauflösung
            val w = (page.width * scale).toInt().coerceAtLeast(1)
            val h = (page.height * scale).toInt().coerceAtLeast(1)
            val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            // The white fill makes areas the page leaves unpainted white rather than transparent
            // before encoding.
            Canvas(bmp).drawColor(Color.WHITE)
            page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT)
            bmp
        } catch (e: Exception) {
            null
        } finally {
            // Each close is wrapped on its own so that one failing close cannot skip the others or
            // the file delete.
            try { page?.close() } catch (_: Exception) {}
            try { renderer?.close() } catch (_: Exception) {}
            try { pfd?.close() } catch (_: Exception) {}
            tmp?.delete()
        }
    }

    /**
     * Prints every label of the last completion again. Nothing happens before a completion.
     */
    fun reprint() {
        val result = _uiState.value.result ?: return
        viewModelScope.launch {
            val msg = printAllLabels(result)
            _uiState.update { it.copy(message = msg) }
        }
    }

    // ------------------------------------------------------------------
    // Pack (package)
    // ------------------------------------------------------------------
    /**
     * Drucken eines bereits erzeugten Packstücks neu. Liegt das Label-Base64
     * nicht vor, passiert nichts.
     */
    fun reprintPackage(index: Int) {
        // Only a package from the completion response that carries a Base64 label can be
        // reprinted. It is passed to printRaw as it is, without rendering a PDF first.
        val res = _uiState.value.result ?: return
        val pkg = res.packages?.firstOrNull { it.index == index } ?: return
        val b64 = pkg.labelBase64 ?: return
        viewModelScope.launch {
            val msg = labelPrinter.printRaw(b64)
            _uiState.update { it.copy(message = "Packstück $index: $msg") }
        }
    }

    /**
     * Druckt alle Packstück-Etiketten eines komplett verpackten Auftrags.
     * Haben die Packstücke keine Base64-Labels, wird das Label der Antwort
     * selbst gedruckt (falls vorhanden).
     */
    private suspend fun printAllLabels(res: MdePackCompleteResponse): String? {
        // Package labels are printed when any exist. Otherwise the response's single label is
        // printed, if it has one.
        val b64List = res.packages.mapNotNull { it.labelBase64 }
        val targets = if (b64List.isNotEmpty()) b64List else listOfNotNull(res.labelBase64)
        return labelPrinter.printAll(targets)
    }

    /**
     * Clears both the error and the info text.
     */
    fun clearMessages() {
        _uiState.update {
            it.copy(
                error = null,
                message = null,
            )
        }
    }

    // ------------------------------------------------------------------
    // Queue-Filter-Persistenz (SharedPreferences).
    // ------------------------------------------------------------------

    private fun prefs(): SharedPreferences =
        context.getSharedPreferences("pack_filter_prefs", Context.MODE_PRIVATE)

    /**
     * A missing or unknown stored mode falls back to PICKED. Blank carrier type and channel are
     * read as null.
     */
    private fun loadFilter(): PackFilter {
        val p = prefs()
        val modeRaw = p.getString("mode", "picked")
        val mode = PackQueueMode.entries.firstOrNull { it.apiValue == modeRaw } ?: PackQueueMode.PICKED
        // The stored set is copied into a new set, so the filter does not share the instance
        // SharedPreferences returned.
        val ids = p.getStringSet("shippingMethodIds", emptySet()) ?: emptySet()
        return PackFilter(
            mode = mode,
            shippingMethodIds = ids.toSet(),
            carrierType = p.getString("carrierType", null)?.takeIf { it.isNotBlank() },
            channel = p.getString("channel", null)?.takeIf { it.isNotBlank() },
        )
    }

    /**
     * Every field is written on each change. A null carrier type or channel is stored as null,
     * which loadFilter reads back as no filter.
     */
    private fun saveFilter(filter: PackFilter) {
        prefs().edit()
            .putString("mode", filter.mode.apiValue)
            .putStringSet("shippingMethodIds", filter.shippingMethodIds)
            .putString("carrierType", filter.carrierType)
            .putString("channel", filter.channel)
            .apply()
    }

    // ------------------------------------------------------------------
    // Kg-Input helpers
    // ------------------------------------------------------------------

    /** Sanitize decimal input (allows maximum one dot or comma). */
    private fun sanitizeDecimal(text: String): String {
        // Commas become dots, only the first dot is kept, and every other character is dropped.
        // Example: "1,2.5 kg" becomes "1.25".
        val normalized = text.replace(',', '.')
        val sb = StringBuilder()
        var hasDot = false
        for (ch in normalized) {
            when {
                ch.isDigit() -> sb.append(ch)
                ch == '.' && !hasDot -> { sb.append(ch); hasDot = true }
            }
        }
        return sb.toString()
    }

    /** Format evaluated kg: avoid trailing zeros (e.g. 3.000 → "3"). */
    private fun formatKg(kg: Double): String {
        // Whole numbers print without decimals, for example 3.0 gives "3". Others are formatted
        // with three decimals and trailing zeros trimmed, so 2.5 gives "2.5".
        return if (kg == kg.toLong().toDouble()) kg.toLong().toString()
        else String.format(Locale.US, "%.3f", kg).trimEnd('0').trimEnd('.')
    }
}
