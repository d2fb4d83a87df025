/*
 * Drives an article lookup screen for a warehouse scanner app. Scans from the hardware keys or
 * typed input are normalized and sent to the WaWi API, and the returned article, candidate list or
 * error text is published as one immutable ArticleInfoUiState through a StateFlow. The same state
 * holds an edit dialog whose eanEditTarget decides which save path saveEan takes: the article's
 * standard EAN, additional EANs, or packaging units. Successful writes, image changes and match
 * selections end in reloadArticle, which refetches the article by id so the screen shows the
 * server's data. Section visibility is kept in local SharedPreferences and mirrored to a backend
 * view configuration.
 */
package com.velnotix.wms.ui.articleinfo

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.core.content.edit
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velnotix.wms.data.ScannerKeyEventCollector
import com.velnotix.wms.data.SoundFeedback
import com.velnotix.wms.data.WarehouseRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import de.velnotix.shared.scanner.ScanNormalizer
import de.velnotix.shared.wawi.MdeArticleEan
import de.velnotix.shared.wawi.MdeArticleMatch
import de.velnotix.shared.wawi.MdeEanListResponse
import de.velnotix.shared.wawi.MdeEanUpdateRequest
import de.velnotix.shared.wawi.MdePackagingPreset
import de.velnotix.shared.wawi.MdePackagingUnitInfo
import de.velnotix.shared.wawi.MdePackagingUnitRequest
import de.velnotix.shared.wawi.MdePackagingUnitResponse
import de.velnotix.shared.wawi.ViewConfigField
import de.velnotix.shared.wawi.ViewConfigPayload
import de.velnotix.shared.wawi.ViewConfigSaveRequest
import de.velnotix.shared.wawi.ViewConfigTab
import de.velnotix.shared.wawi.WaWiApiService
import de.velnotix.shared.wawi.net.ApiConflict
import de.velnotix.shared.wawi.net.ApiError
import de.velnotix.shared.wawi.net.apiError
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.util.UUID
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Response

/**
 * Hilt injects every collaborator. The context is the application context and is used only for
 * SharedPreferences, the content resolver and the cache directory.
 */
@HiltViewModel
class ArticleInfoViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val api: WaWiApiService,
    private val warehouseRepository: WarehouseRepository,
    private val sounds: SoundFeedback,
    private val scannerKeys: ScannerKeyEventCollector,
) : ViewModel() {

    /**
     * Collects hardware scanner input for the lifetime of the ViewModel and stops when
     * viewModelScope is cancelled. Each scan is routed through onScannerInput without the screen
     * having to call anything.
     */
    init {
        scannerKeys.scans
            .onEach { onScannerInput(it) }
            .launchIn(viewModelScope)
    }

    /**
     * This property must stay declared above _uiState. Kotlin runs property initializers in
     * declaration order, and the initial state reads the saved sections from these prefs.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * The initial state already carries the locally saved sections, so the screen shows them
     * before loadViewConfig has answered.
     */
    private val _uiState = MutableStateFlow(
        ArticleInfoUiState(visibleSections = loadSectionsFromPrefs())
    )
    val uiState: StateFlow<ArticleInfoUiState> = _uiState.asStateFlow()

    /**
     * Lädt die gespeicherten Sektions-Präferenzen vom Backend. Fehlende Felder
     * (kein Endpoint oder leere Konfiguration) fallen lautlos auf die lokalen
     * Prefs/Defaults zurück — nie ein roter Fehlertext.
     */
    fun loadViewConfig() {
        viewModelScope.launch {
            try {
                // A missing body, config or sections list ends the coroutine without touching the
                // state, so the sections loaded from the prefs stay in place.
                val config = api.getViewConfig(VIEW_MODULE).body()?.effectiveConfig() ?: return@launch
                val fields = config.sections() ?: return@launch
                // Entries without an id are dropped. If none remain, the backend config counts as
                // empty and the local choice is kept.
                val sections = fields.filter { it.id != null }
                if (sections.isEmpty()) return@launch
                // A visible value of null counts as shown; only an explicit false hides a section.
                // The order follows the backend list, not DEFAULT_ORDER.
                val visible = sections
                    .filter { it.visible != false }
                    .mapNotNull { it.id }
                // If the backend hides every section, only the identity section is kept. For
                // example, a list where every entry has visible = false becomes ["identity"].
                val merged = visible.ifEmpty { listOf("identity") }
                // The result is written to the prefs before the state is updated, so the next
                // start begins with the backend's choice even without a connection.
                saveSectionsToPrefs(merged)
                _uiState.update { it.copy(visibleSections = merged) }
            } catch (_: Exception) {
                // Backend nicht erreichbar oder Endpoint fehlt — lokaler Stand bleibt.
            }
        }
    }

    fun onScanInputChange(value: String) {
        _uiState.update { it.copy(scanInput = value) }
    }

    /**
     * Scan-Eingabe von den Seitentasten:
     * - EAN-Bearbeitung offen → Wert ins Eingabefeld übernehmen.
     * - sonst → gleich nachschlagen.
     */
    private fun onScannerInput(barcode: String) {
        // Scans that contain only whitespace are ignored.
        val clean = barcode.trim()
        if (clean.isEmpty()) return
        // While an edit dialog is open, a scan fills the EAN field instead of starting a lookup,
        // which would otherwise replace the article being edited.
        if (_uiState.value.eanEditTarget != null) {
            onEanEditValueChange(clean)
            sounds.scanSuccess()
        } else {
            lookup(clean)
        }
    }

    /**
     * Counts started lookups. A response is applied only if its seq is still the latest, so a slow
     * answer to an earlier scan cannot overwrite the result of a newer one. Only lookup changes
     * this counter.
     */
    private var lookupSeq = 0

    fun lookup(barcode: String) {
        // The normalized value is what gets sent and what appears in the not-found text. Input
        // that normalizes to empty is dropped without any state change.
        val normalized = ScanNormalizer.normalize(barcode).value
        if (normalized.isEmpty()) return

        // The counter is bumped before the coroutine starts, so the most recent call wins even
        // when responses arrive out of order.
        val seq = ++lookupSeq
        viewModelScope.launch {
            // Clears the input field, old messages and the candidate list immediately. The
            // previous article stays visible until a result replaces or clears it.
            _uiState.update {
                it.copy(
                    loading = true,
                    scanInput = "",
                    errorMessage = null,
                    matches = emptyList(),
                    infoMessage = null
                )
            }

            try {
                val response = api.getMdeArticleInfo(normalized, warehouseRepository.getActiveWarehouseId())
                // A newer lookup has started in the meantime. Its own coroutine will update the
                // state, so this one leaves everything alone, including the loading flag.
                if (seq != lookupSeq) return@launch
                val body = response.body()

                // A 404 is handled separately from other failures: it clears the shown article,
                // while other error codes keep the article and only show the code.
                if (!response.isSuccessful && response.code() == 404) {
                    sounds.error()
                    _uiState.update {
                        it.copy(
                            loading = false,
                            article = null,
                            errorMessage = "Kein Artikel zu \"$normalized\" gefunden"
                        )
                    }
                    return@launch
                }

                if (!response.isSuccessful) {
                    sounds.error()
                    _uiState.update {
                        it.copy(
                            loading = false,
                            errorMessage = "Fehler ${response.code()}: ${body?.error ?: "Auskunft nicht möglich"}"
                        )
                    }
                    return@launch
                }

                // Several articles share this code. The candidates are shown and the user picks
                // one through selectMatch.
                if (body?.multipleMatches == true) {
                    sounds.scanSuccess()
                    _uiState.update {
                        it.copy(
                            loading = false,
                            article = null,
                            matches = body.safeMatches
                        )
                    }
                } else if (body?.article != null) {
                    sounds.scanSuccess()
                    _uiState.update {
                        it.copy(
                            loading = false,
                            article = body.article
                        )
                    }
                } else {
                    // A success without an article or a match list is treated as an error, using
                    // the server's text if one is present.
                    sounds.error()
                    _uiState.update {
                        it.copy(
                            loading = false,
                            errorMessage = body?.error ?: "Keine Daten erhalten"
                        )
                    }
                }
            } catch (e: IOException) {
                // Network failures get a connection-specific text. The seq check keeps a stale
                // failure from hiding a newer result.
                if (seq != lookupSeq) return@launch
                sounds.error()
                _uiState.update {
                    it.copy(
                        loading = false,
                        errorMessage = "Keine Verbindung: ${e.message}"
                    )
                }
            } catch (e: Exception) {
                if (seq != lookupSeq) return@launch
                sounds.error()
                _uiState.update {
                    it.copy(
                        loading = false,
                        errorMessage = e.message ?: "Unbekannter Fehler"
                    )
                }
            }
        }
    }

    /**
     * Loads the chosen candidate by its id rather than by barcode, so it cannot produce the
     * candidate list again. reloadArticle clears the loading flag in every outcome.
     */
    fun selectMatch(match: MdeArticleMatch) {
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    loading = true,
                    errorMessage = null,
                    matches = emptyList()
                )
            }
            reloadArticle(match.articleId)
        }
    }

    /**
     * Resets everything, including any open edit dialog and messages, except the section
     * visibility the user chose.
     */
    fun clear() {
        _uiState.update {
            ArticleInfoUiState(visibleSections = it.visibleSections)
        }
    }

    // ---------- EAN-Bearbeitung ----------

    fun startEditArticleEan() {
        // Opens the dialog for the standard EAN, prefilled with the current value or empty if
        // there is none. Label and quantity are left as they were because this target never reads
        // them.
        val current = _uiState.value.article?.identity?.ean ?: ""
        _uiState.update {
            it.copy(
                eanEditTarget = EanEditTarget.Article,
                eanEditValue = current,
                eanConflictMessage = null
            )
        }
    }

    /**
     * Prefills all three fields from the unit. For example, a quantityPerUnit of 24.0 shows as
     * "24" and 0.5 shows as "0.5".
     */
    fun startEditPackagingEan(unit: MdePackagingUnitInfo) {
        _uiState.update {
            it.copy(
                eanEditTarget = EanEditTarget.Packaging(unit),
                eanEditValue = unit.ean ?: "",
                eanLabelValue = unit.name ?: "",
                packagingQuantityValue = unit.quantityPerUnit?.let { q -> formatQuantity(q) } ?: "",
                eanConflictMessage = null
            )
        }
    }

    /**
     * A new additional EAN starts with empty fields. packagingQuantityValue is not reset because
     * the additional-EAN save path never reads it.
     */
    fun startAddAdditionalEan() {
        _uiState.update {
            it.copy(
                eanEditTarget = EanEditTarget.NewAdditional,
                eanEditValue = "",
                eanLabelValue = "",
                eanConflictMessage = null
            )
        }
    }

    fun startEditAdditionalEan(ean: MdeArticleEan) {
        _uiState.update {
            it.copy(
                eanEditTarget = EanEditTarget.Additional(ean),
                eanEditValue = ean.ean,
                eanLabelValue = ean.label ?: "",
                eanConflictMessage = null
            )
        }
    }

    /** Neues Gebinde anlegen. */
    fun startAddPackagingUnit() {
        _uiState.update {
            it.copy(
                eanEditTarget = EanEditTarget.NewPackaging,
                eanEditValue = "",
                eanLabelValue = "",
                packagingQuantityValue = "",
                eanConflictMessage = null
            )
        }
    }

    /**
     * The value is trimmed on every change. Any conflict message is dropped because it referred to
     * the previous value.
     */
    fun onEanEditValueChange(value: String) {
        _uiState.update { it.copy(eanEditValue = value.trim(), eanConflictMessage = null) }
    }

    fun onEanLabelChange(value: String) {
        _uiState.update { it.copy(eanLabelValue = value) }
    }

    /**
     * Only trimmed here; the comma-to-dot conversion and the check for values above 1 happen at
     * save time.
     */
    fun onPackagingQuantityChange(value: String) {
        _uiState.update { it.copy(packagingQuantityValue = value.trim(), eanConflictMessage = null) }
    }

    /**
     * Closes the dialog and empties its fields. eanSaving is not touched, so a save that is
     * already running still finishes and writes its result into the state.
     */
    fun cancelEanEdit() {
        _uiState.update {
            it.copy(
                eanEditTarget = null,
                eanEditValue = "",
                eanLabelValue = "",
                packagingQuantityValue = "",
                eanConflictMessage = null
            )
        }
    }

    /**
     * Only records which entry is waiting for confirmation; passing null dismisses the prompt.
     * deleteAdditionalEan clears it again as soon as the request starts.
     */
    fun askDeleteEan(eanId: String?) {
        _uiState.update { it.copy(pendingDeleteEanId = eanId) }
    }

    /**
     * Works the same way as askDeleteEan; deletePackagingUnit clears the pending id when it
     * starts.
     */
    fun askDeletePackagingUnit(unitId: String?) {
        _uiState.update { it.copy(pendingDeletePackagingId = unitId) }
    }

    /** Lädt die Gebinde-Vorlagen — best effort. */
    fun loadPackagingPresets() {
        viewModelScope.launch {
            try {
                // Presets with a blank name are dropped. An empty result leaves the current
                // presets unchanged instead of clearing them.
                val presets = api.getMdePackagingPresets().body()?.presets.orEmpty()
                    .filter { it.name.isNotBlank() }
                if (presets.isNotEmpty()) {
                    _uiState.update { it.copy(packagingPresets = presets) }
                }
            } catch (_: Exception) {
                // Vorlagen sind eine Komfortfunktion — lautlos ignorieren.
            }
        }
    }

    /** Vorlage gewählt → Name + Faktor vorbefüllen (Faktor nur wenn > 1 und Feld noch leer). */
    fun onPackagingPresetSelected(preset: MdePackagingPreset) {
        // The name is always overwritten. For example, a defaultQuantityPerUnit of 12.0 with an
        // empty quantity field gives "12", while a default of 1.0 or an already typed quantity
        // leaves the field unchanged.
        _uiState.update { state ->
            state.copy(
                eanLabelValue = preset.name,
                packagingQuantityValue = preset.defaultQuantityPerUnit
                    ?.takeIf { it > 1.0 && state.packagingQuantityValue.isBlank() }
                    ?.let { formatQuantity(it) }
                    ?: state.packagingQuantityValue,
                eanConflictMessage = null
            )
        }
    }

    /** Menge ohne ".0" für ganze Zahlen ("24", "0.5"). */
    private fun formatQuantity(value: Double): String =
        if (value == value.toLong().toDouble()) value.toLong().toString() else value.toString()

    /**
     * Dispatches on eanEditTarget. The two additional-EAN targets, a new packaging unit and an
     * existing packaging unit each have their own method, and any other target, such as
     * EanEditTarget.Article, reaches the standard-EAN request below. Nothing happens without an
     * open dialog and a loaded article. A caller can repeat the same save with allowDuplicate =
     * true after a conflict message.
     */
    fun saveEan(allowDuplicate: Boolean = false) {
        val state = _uiState.value
        val target = state.eanEditTarget ?: return
        val article = state.article ?: return
        val ean = state.eanEditValue.trim()

        if (target == EanEditTarget.NewAdditional || target is EanEditTarget.Additional) {
            saveAdditionalEan(
                target = target,
                articleId = article.articleId,
                ean = ean,
                label = state.eanLabelValue.trim(),
                allowDuplicate = allowDuplicate
            )
            return
        }

        if (target == EanEditTarget.NewPackaging) {
            savePackagingUnit(
                articleId = article.articleId,
                ean = ean,
                name = state.eanLabelValue.trim(),
                quantityInput = state.packagingQuantityValue,
                allowDuplicate = allowDuplicate
            )
            return
        }

        if (target is EanEditTarget.Packaging) {
            updateExistingPackagingUnit(
                unitId = target.unit.id,
                articleId = article.articleId,
                ean = ean,
                name = state.eanLabelValue.trim(),
                quantityInput = state.packagingQuantityValue,
                allowDuplicate = allowDuplicate
            )
            return
        }

        viewModelScope.launch {
            _uiState.update { it.copy(eanSaving = true, eanConflictMessage = null) }
            try {
                // An empty field is sent as ean = null; additional EANs, by contrast, refuse empty
                // input. allowDuplicate goes out as true or null, never as false. Each attempt
                // gets a fresh clientRequestId.
                val response = api.updateMdeArticleEan(
                    article.articleId,
                    MdeEanUpdateRequest(
                        ean = ean.ifEmpty { null },
                        clientRequestId = UUID.randomUUID().toString(),
                        allowDuplicate = allowDuplicate.takeIf { it }
                    )
                )
                val body = response.body()
                val failure = if (!response.isSuccessful) response.apiError() else null

                // The order of checks matters: 409 and 403 are matched by code before success. A
                // 409 keeps the dialog open and shows the conflict text, while a 403 closes the
                // dialog.
                when {
                    response.code() == HttpURLConnection.HTTP_CONFLICT -> {
                        _uiState.update {
                            it.copy(eanSaving = false, eanConflictMessage = conflictText(failure?.conflict))
                        }
                    }
                    response.code() == HttpURLConnection.HTTP_FORBIDDEN -> {
                        _uiState.update {
                            it.copy(
                                eanSaving = false,
                                eanEditTarget = null,
                                errorMessage = "Keine Berechtigung zum Ändern von Artikeln"
                            )
                        }
                    }
                    // Success needs both a 2xx code and body.success == true. A 2xx response
                    // without it falls through to the generic failure branch.
                    response.isSuccessful && body?.success == true -> {
                        sounds.scanSuccess()
                        _uiState.update {
                            it.copy(
                                eanSaving = false,
                                infoMessage = "Standard-EAN gespeichert",
                                eanEditTarget = null,
                                eanEditValue = ""
                            )
                        }
                        // The article is refetched after the dialog has closed, so the screen
                        // shows the saved standard EAN as the server returns it.
                        reloadArticle(article.articleId)
                    }
                    else -> {
                        sounds.error()
                        _uiState.update {
                            it.copy(
                                eanSaving = false,
                                errorMessage = failureText(failure, response.code())
                            )
                        }
                    }
                }
            } catch (e: Exception) {
                sounds.error()
                _uiState.update {
                    it.copy(eanSaving = false, errorMessage = e.message ?: "Speichern fehlgeschlagen")
                }
            }
        }
    }

    /** 409-Text für alle EAN-Stellen (Artikel, Gebinde, weitere). */
    private fun conflictText(conflict: ApiConflict?): String {
        // Without a sku, only the generic sentence is returned, whatever else the conflict holds.
        // For example, sku "A-1", name "Bolt", source "packaging" and packagingName "Karton" name
        // both the unit and "A-1 (Bolt)". An unknown source gets the neutral sentence.
        val sku = conflict?.sku ?: return "Diese EAN ist bereits vergeben."
        val name = conflict.name?.takeIf { it.isNotBlank() }
        val label = if (name != null) "$sku ($name)" else sku
        return when (conflict.source) {
            "article" -> "EAN ist bereits die Standard-EAN von $label."
            "additional" -> "EAN ist bereits als weitere EAN bei $label hinterlegt."
            "packaging" -> {
                val unit = conflict.packagingName?.takeIf { it.isNotBlank() }
                if (unit != null) "EAN wird bereits im Gebinde „$unit“ von $label genutzt."
                else "EAN wird bereits als Gebinde-EAN von $label genutzt."
            }
            else -> "EAN ist bereits bei $label vergeben."
        }
    }

    /**
     * Prefers the server's error text; otherwise it names the HTTP code, for example "Speichern
     * fehlgeschlagen (HTTP 500)".
     */
    private fun failureText(failure: ApiError?, code: Int): String =
        failure?.text ?: "Speichern fehlgeschlagen (HTTP $code)"

    /**
     * Builds the success text. For example, action "angelegt", name "Karton" and quantity 24.0
     * give "Karton · 24 Stk angelegt". A blank name becomes "Gebinde", and a null quantity drops
     * the middle part.
     */
    private fun packagingMessage(action: String, name: String, quantity: Double?): String {
        val base = name.ifBlank { "Gebinde" }
        val qty = quantity?.let { " · ${formatQuantity(it)} Stk" } ?: ""
        return "$base$qty $action"
    }

    /** Weitere EAN anlegen (NewAdditional) bzw. bestehende ändern (Additional). */
    private fun saveAdditionalEan(
        target: EanEditTarget,
        articleId: String,
        ean: String,
        label: String,
        allowDuplicate: Boolean
    ) {
        // Additional EANs cannot be empty. The request is refused locally, and eanSaving is
        // never set.
        if (ean.isEmpty()) {
            _uiState.update { it.copy(errorMessage = "Bitte eine EAN eingeben") }
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(eanSaving = true, eanConflictMessage = null) }
            try {
                // An empty label is sent as null. allowDuplicate goes out as true or null, and
                // every attempt gets a fresh clientRequestId.
                val request = MdeEanUpdateRequest(
                    ean = ean,
                    label = label.ifEmpty { null },
                    clientRequestId = UUID.randomUUID().toString(),
                    allowDuplicate = allowDuplicate.takeIf { it }
                )
                // The target chooses the endpoint. An existing entry is updated by its own id,
                // while a new one is added to the article; both calls return the same list
                // response.
                val response = if (target is EanEditTarget.Additional) {
                    api.updateMdeAdditionalEan(target.ean.id, request)
                } else {
                    api.addMdeArticleEan(articleId, request)
                }
                handleEanListResponse(
                    response = response,
                    articleId = articleId,
                    successMessage = if (target is EanEditTarget.Additional) "EAN geändert" else "EAN hinzugefügt"
                )
            } catch (e: Exception) {
                sounds.error()
                _uiState.update {
                    it.copy(eanSaving = false, errorMessage = e.message ?: "Speichern fehlgeschlagen")
                }
            }
        }
    }

    /**
     * The loaded article is needed only for the reload afterwards. The confirmation prompt is
     * cleared when the request starts, not when it succeeds.
     */
    fun deleteAdditionalEan(eanId: String) {
        val articleId = _uiState.value.article?.articleId ?: return
        viewModelScope.launch {
            _uiState.update { it.copy(eanSaving = true, pendingDeleteEanId = null) }
            try {
                val response = api.deleteMdeAdditionalEan(eanId)
                handleEanListResponse(response, articleId, "EAN entfernt")
            } catch (e: Exception) {
                sounds.error()
                _uiState.update {
                    it.copy(eanSaving = false, errorMessage = e.message ?: "Löschen fehlgeschlagen")
                }
            }
        }
    }

    /**
     * Makes an additional EAN the standard one. The result goes through the same handling as the
     * other EAN-list calls.
     */
    fun setPrimaryEan(eanId: String) {
        val articleId = _uiState.value.article?.articleId ?: return
        viewModelScope.launch {
            _uiState.update { it.copy(eanSaving = true) }
            try {
                val response = api.setMdePrimaryEan(eanId)
                handleEanListResponse(response, articleId, "Standard-EAN gesetzt")
            } catch (e: Exception) {
                sounds.error()
                _uiState.update {
                    it.copy(eanSaving = false, errorMessage = e.message ?: "Ändern fehlgeschlagen")
                }
            }
        }
    }

    /**
     * Handles the outcome for adding, changing, deleting and setting the primary additional EAN.
     * Checks run in order: 409 shows the conflict in the open dialog, 403 closes the dialog with a
     * permission text, 404 means the entry is gone and triggers handleStaleEntry, and success
     * needs body.success == true. Every branch resets eanSaving.
     */
    private suspend fun handleEanListResponse(
        response: Response<MdeEanListResponse>,
        articleId: String,
        successMessage: String
    ) {
        val body = response.body()
        // The error body is parsed only for failed responses; the conflict details come from it,
        // not from body().
        val failure = if (!response.isSuccessful) response.apiError() else null
        when {
            response.code() == HttpURLConnection.HTTP_CONFLICT -> {
                _uiState.update {
                    it.copy(eanSaving = false, eanConflictMessage = conflictText(failure?.conflict))
                }
            }
            response.code() == HttpURLConnection.HTTP_FORBIDDEN -> {
                _uiState.update {
                    it.copy(
                        eanSaving = false,
                        eanEditTarget = null,
                        errorMessage = "Keine Berechtigung zum Ändern von Artikeln"
                    )
                }
            }
            response.code() == HttpURLConnection.HTTP_NOT_FOUND -> handleStaleEntry(articleId)
            response.isSuccessful && body?.success == true -> {
                sounds.scanSuccess()
                // Only jtlSynced == false appends the note that the transfer follows
                // automatically; null counts as already synced.
                val msg = if (body.jtlSynced == false)
                    "$successMessage — Übertragung an JTL folgt automatisch"
                else successMessage
                _uiState.update {
                    it.copy(
                        eanSaving = false,
                        infoMessage = msg,
                        eanEditTarget = null,
                        eanEditValue = "",
                        eanLabelValue = ""
                    )
                }
                reloadArticle(articleId)
            }
            else -> {
                sounds.error()
                _uiState.update {
                    it.copy(eanSaving = false, errorMessage = failureText(failure, response.code()))
                }
            }
        }
    }

    /** 404 bei jedem Bearbeiten: veraltete Liste neu laden und ehrlich sagen. */
    private suspend fun handleStaleEntry(articleId: String) {
        // The dialog is closed and the article refetched, so a new attempt starts from the
        // server's current list.
        sounds.error()
        _uiState.update {
            it.copy(
                eanSaving = false,
                eanEditTarget = null,
                errorMessage = "Der Eintrag war nicht mehr aktuell — Ansicht wurde neu geladen, bitte noch einmal versuchen."
            )
        }
        reloadArticle(articleId)
    }

    /** Legt ein neues Gebinde an. */
    private fun savePackagingUnit(
        articleId: String,
        ean: String,
        name: String,
        quantityInput: String,
        allowDuplicate: Boolean
    ) {
        // A decimal comma is accepted, so "2,5" becomes 2.5. Creating a unit needs a readable
        // quantity above 1; "1", "abc" or an empty field all stop here with a hint to add a plain
        // EAN instead.
        val quantity = quantityInput.replace(',', '.').toDoubleOrNull()
        if (quantity == null || quantity <= 1.0) {
            _uiState.update {
                it.copy(errorMessage = "Menge muss größer als 1 sein — für ein einzelnes Stück bitte „EAN hinzufügen“")
            }
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(eanSaving = true, eanConflictMessage = null) }
            try {
                // An empty name or EAN is sent as null. allowDuplicate goes out as true or null.
                val response = api.createMdePackagingUnit(
                    articleId,
                    MdePackagingUnitRequest(
                        name = name.ifEmpty { null },
                        quantityPerUnit = quantity,
                        ean = ean.ifEmpty { null },
                        clientRequestId = UUID.randomUUID().toString(),
                        allowDuplicate = allowDuplicate.takeIf { it }
                    )
                )
                handlePackagingResponse(response, articleId, packagingMessage("angelegt", name, quantity))
            } catch (e: Exception) {
                sounds.error()
                _uiState.update {
                    it.copy(eanSaving = false, errorMessage = e.message ?: "Speichern fehlgeschlagen")
                }
            }
        }
    }

    /**
     * Bestehendes Gebinde ändern. Ohne lesbare Menge geht quantityPerUnit
     * als null an den Server.
     */
    private fun updateExistingPackagingUnit(
        unitId: String,
        articleId: String,
        ean: String,
        name: String,
        quantityInput: String,
        allowDuplicate: Boolean
    ) {
        // Unlike creation, an empty or unreadable quantity passes this check; only a parsed value
        // of 1 or less is refused.
        val quantity = quantityInput.replace(',', '.').toDoubleOrNull()
        if (quantity != null && quantity <= 1.0) {
            _uiState.update {
                it.copy(errorMessage = "Menge muss größer als 1 sein — für ein einzelnes Stück bitte „EAN hinzufügen“")
            }
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(eanSaving = true, eanConflictMessage = null) }
            try {
                val response = api.updateMdePackagingUnit(
                    unitId,
                    MdePackagingUnitRequest(
                        name = name.ifEmpty { null },
                        quantityPerUnit = quantity,
                        ean = ean,
                        clientRequestId = UUID.randomUUID().toString(),
                        allowDuplicate = allowDuplicate.takeIf { it }
                    )
                )
                handlePackagingResponse(response, articleId, packagingMessage("geändert", name, quantity))
            } catch (e: Exception) {
                sounds.error()
                _uiState.update {
                    it.copy(eanSaving = false, errorMessage = e.message ?: "Speichern fehlgeschlagen")
                }
            }
        }
    }

    /**
     * The loaded article is needed only for the reload afterwards. The pending delete prompt is
     * cleared when the request starts.
     */
    fun deletePackagingUnit(unitId: String) {
        val articleId = _uiState.value.article?.articleId ?: return
        viewModelScope.launch {
            _uiState.update { it.copy(eanSaving = true, pendingDeletePackagingId = null) }
            try {
                val response = api.deleteMdePackagingUnit(unitId)
                handlePackagingResponse(response, articleId, "Gebinde gelöscht")
            } catch (e: Exception) {
                sounds.error()
                _uiState.update {
                    it.copy(eanSaving = false, errorMessage = e.message ?: "Löschen fehlgeschlagen")
                }
            }
        }
    }

    /**
     * Uses the same order of checks as handleEanListResponse. On success it also empties the
     * quantity field, which the EAN-list path leaves unchanged.
     */
    private suspend fun handlePackagingResponse(
        response: Response<MdePackagingUnitResponse>,
        articleId: String,
        successMessage: String
    ) {
        val body = response.body()
        val failure = if (!response.isSuccessful) response.apiError() else null
        when {
            response.code() == HttpURLConnection.HTTP_CONFLICT -> {
                _uiState.update {
                    it.copy(eanSaving = false, eanConflictMessage = conflictText(failure?.conflict))
                }
            }
            response.code() == HttpURLConnection.HTTP_FORBIDDEN -> {
                _uiState.update {
                    it.copy(
                        eanSaving = false,
                        eanEditTarget = null,
                        errorMessage = "Keine Berechtigung zum Ändern von Artikeln"
                    )
                }
            }
            response.code() == HttpURLConnection.HTTP_NOT_FOUND -> handleStaleEntry(articleId)
            response.isSuccessful && body?.success == true -> {
                sounds.scanSuccess()
                val msg = if (body.jtlSynced == false)
                    "$successMessage — Übertragung an JTL folgt automatisch"
                else successMessage
                _uiState.update {
                    it.copy(
                        eanSaving = false,
                        infoMessage = msg,
                        eanEditTarget = null,
                        eanEditValue = "",
                        eanLabelValue = "",
                        packagingQuantityValue = ""
                    )
                }
                reloadArticle(articleId)
            }
            else -> {
                sounds.error()
                _uiState.update {
                    it.copy(eanSaving = false, errorMessage = failureText(failure, response.code()))
                }
            }
        }
    }

    // ---------- Foto hochladen ----------

    fun uploadImage(uri: Uri) {
        // Needs a loaded article. Reading the image runs on Dispatchers.IO. Any 2xx counts as
        // success here; the body is not checked, unlike the EAN saves.
        val article = _uiState.value.article ?: return
        viewModelScope.launch {
            _uiState.update { it.copy(imageBusy = true, errorMessage = null) }
            try {
                val part = withContext(Dispatchers.IO) { buildImagePart(uri) }
                // null means the URI produced no stream or an empty file.
                if (part == null) {
                    _uiState.update {
                        it.copy(imageBusy = false, errorMessage = "Foto konnte nicht gelesen werden")
                    }
                    return@launch
                }
                val response = api.uploadMdeArticleImage(article.articleId, part)
                when {
                    response.isSuccessful -> {
                        sounds.scanSuccess()
                        _uiState.update { it.copy(imageBusy = false, infoMessage = "Foto gespeichert") }
                        reloadArticle(article.articleId)
                    }
                    response.code() == HttpURLConnection.HTTP_FORBIDDEN -> {
                        sounds.error()
                        _uiState.update {
                            it.copy(
                                imageBusy = false,
                                errorMessage = "Keine Berechtigung zum Ändern von Artikeln"
                            )
                        }
                    }
                    else -> {
                        sounds.error()
                        _uiState.update {
                            it.copy(
                                imageBusy = false,
                                errorMessage = "Foto-Upload fehlgeschlagen (${response.code()})"
                            )
                        }
                    }
                }
            } catch (e: Exception) {
                sounds.error()
                _uiState.update {
                    it.copy(imageBusy = false, errorMessage = e.message ?: "Foto-Upload fehlgeschlagen")
                }
            }
        }
    }

    /** Setzt das Bild als Hauptbild. */
    fun setImagePrimary(imageId: String) {
        val article = _uiState.value.article ?: return
        viewModelScope.launch {
            // imageBusy also serves as the busy flag for setting the primary image and for
            // deleting.
            _uiState.update { it.copy(imageBusy = true) }
            try {
                val response = api.setMdeArticleImagePrimary(imageId)
                // Only the HTTP status decides the outcome; on success the article is refetched to
                // show the new primary image.
                if (response.isSuccessful) {
                    _uiState.update { it.copy(imageBusy = false, infoMessage = "Hauptbild gesetzt") }
                    reloadArticle(article.articleId)
                } else {
                    _uiState.update {
                        it.copy(
                            imageBusy = false,
                            errorMessage = "Hauptbild nicht gesetzt (${response.code()})"
                        )
                    }
                }
            } catch (e: Exception) {
                _uiState.update { it.copy(imageBusy = false, errorMessage = e.message) }
            }
        }
    }

    fun deleteImage(imageId: String) {
        val article = _uiState.value.article ?: return
        viewModelScope.launch {
            _uiState.update { it.copy(imageBusy = true) }
            try {
                val response = api.deleteMdeArticleImage(imageId)
                // Only the HTTP status decides the outcome; on success the article is refetched so
                // the deleted image disappears.
                if (response.isSuccessful) {
                    _uiState.update { it.copy(imageBusy = false, infoMessage = "Foto gelöscht") }
                    reloadArticle(article.articleId)
                } else {
                    _uiState.update {
                        it.copy(
                            imageBusy = false,
                            errorMessage = "Foto nicht gelöscht (${response.code()})"
                        )
                    }
                }
            } catch (e: Exception) {
                _uiState.update { it.copy(imageBusy = false, errorMessage = e.message) }
            }
        }
    }

    /** Kopiert den Content-Uri in eine Cache-Datei und baut den Multipart-Part. */
    internal fun buildImagePart(uri: Uri): MultipartBody.Part? {
        // Falls back to image/jpeg when the resolver reports no type. The extension only names the
        // temporary file: image/webp gives .webp, and any unknown type gives .jpg. The finally
        // block deletes the file on every path, including the null returns, after its bytes have
        // been read into memory for the request body.
        val resolver = context.contentResolver
        val mime = resolver.getType(uri) ?: "image/jpeg"
        val extension = when {
            mime.contains("png") -> "png"
            mime.contains("webp") -> "webp"
            else -> "jpg"
        }
        // The current time in milliseconds separates the file names of uploads started at
        // different moments.
        val file = File(context.cacheDir, "mde_upload_${System.currentTimeMillis()}.$extension")
        try {
            resolver.openInputStream(uri)?.use { input ->
                file.outputStream().use { output -> input.copyTo(output) }
            } ?: return null
            // A copy with zero bytes counts as unreadable.
            if (!file.exists() || file.length() == 0L) return null
            val body = file.readBytes().toRequestBody(mime.toMediaTypeOrNull())
            return MultipartBody.Part.createFormData("image", file.name, body)
        } finally {
            file.delete()
        }
    }

    fun openViewConfig() {
        _uiState.update { it.copy(showViewConfig = true) }
    }

    fun closeViewConfig() {
        _uiState.update { it.copy(showViewConfig = false) }
    }

    /** Identitätskarte ist immer sichtbar. */
    fun toggleSection(sectionId: String) {
        // The identity section can never be hidden. Re-adding a section rebuilds the list in
        // DEFAULT_ORDER: if DEFAULT_ORDER is [a, b, c] and current is [a, c], toggling b gives [a,
        // b, c]. Ids that are not in DEFAULT_ORDER are dropped on re-add. Changes stay local until
        // saveViewConfig runs.
        if (sectionId == "identity") return
        _uiState.update { state ->
            val current = state.visibleSections
            val updated = if (sectionId in current) {
                current - sectionId
            } else {
                ArticleInfoSections.DEFAULT_ORDER.filter { it == sectionId || it in current }
            }
            state.copy(visibleSections = updated)
        }
    }

    /**
     * The prefs are written before the network call, so the choice survives even if the backend
     * save fails. The response is not inspected: any answer without an exception counts as saved.
     * On an exception the dialog still closes, with a note that only the local copy was kept.
     */
    fun saveViewConfig() {
        val sections = _uiState.value.visibleSections
        saveSectionsToPrefs(sections)
        viewModelScope.launch {
            _uiState.update { it.copy(viewConfigSaving = true) }
            try {
                // Every id in DEFAULT_ORDER is sent, with its visibility and a 1-based position as
                // a Double. For example, the third entry gets priority 3.0. Identity is always sent
                // as visible, whatever visibleSections holds.
                val fields = ArticleInfoSections.DEFAULT_ORDER.mapIndexed { index, id ->
                    ViewConfigField(
                        id = id,
                        visible = id in sections || id == "identity",
                        priority = (index + 1).toDouble()
                    )
                }
                // A single tab with id "scan" carries all the fields and is stored as the default
                // under VIEW_NAME.
                val payload = ViewConfigPayload(
                    name = VIEW_NAME,
                    tabs = listOf(
                        ViewConfigTab(
                            id = "scan",
                            label = "Artikel-Info",
                            fields = fields
                        )
                    )
                )
                api.saveViewConfig(
                    VIEW_MODULE,
                    ViewConfigSaveRequest(
                        name = VIEW_NAME,
                        config = payload,
                        isDefault = true
                    )
                )
                _uiState.update {
                    it.copy(viewConfigSaving = false, showViewConfig = false)
                }
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(
                        viewConfigSaving = false,
                        showViewConfig = false,
                        infoMessage = "Ansicht lokal gespeichert (ohne Verbindung)"
                    )
                }
            }
        }
    }

    /**
     * Clears only the banner texts. eanConflictMessage belongs to the dialog and stays.
     */
    fun dismissMessages() {
        _uiState.update { it.copy(errorMessage = null, infoMessage = null) }
    }

    /**
     * Refetches by id for the active warehouse and clears loading in every outcome. On failure the
     * article already shown stays, and no error text is set.
     */
    private suspend fun reloadArticle(articleId: String) {
        try {
            val response = api.getMdeArticleInfoById(articleId, warehouseRepository.getActiveWarehouseId())
            val body = response.body()
            if (response.isSuccessful && body?.article != null) {
                _uiState.update { it.copy(loading = false, article = body.article) }
            } else {
                _uiState.update { it.copy(loading = false) }
            }
        } catch (e: Exception) {
            _uiState.update { it.copy(loading = false) }
        }
    }

    /**
     * Sections are stored as one string joined with '|', for example "identity|stock", so ids must
     * not contain '|'. A missing key, or a value made only of blank parts, falls back to
     * DEFAULT_ORDER.
     */
    private fun loadSectionsFromPrefs(): List<String> {
        val raw = prefs.getString(KEY_SECTIONS, null) ?: return ArticleInfoSections.DEFAULT_ORDER
        return raw.split('|').filter { it.isNotBlank() }.ifEmpty { ArticleInfoSections.DEFAULT_ORDER }
    }

    private fun saveSectionsToPrefs(sections: List<String>) {
        prefs.edit { putString(KEY_SECTIONS, sections.joinToString("|")) }
    }

    /**
     * PREFS and KEY_SECTIONS locate the local copy. VIEW_MODULE addresses the backend view config
     * for both load and save, while VIEW_NAME is sent only on save.
     */
    private companion object {
        const val PREFS = "mde_article_info"
        const val KEY_SECTIONS = "visible_sections"
        const val VIEW_MODULE = "mde-article"
        const val VIEW_NAME = "Lager-App"
    }
}
