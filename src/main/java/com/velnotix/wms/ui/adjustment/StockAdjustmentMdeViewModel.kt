/*
 * Runs the stock correction flow as a state machine over one AdjustmentUiState in a StateFlow,
 * changed only by copies. Hardware scans, key-event scans and typed input all enter performScan,
 * which routes each code by the current step: article lookup in SCAN, tracking values in TRACKING,
 * locations in LOCATION, and every scan while the EAN prompt is open. From QUANTITY the flow
 * passes the tracking phases to finishOrLocation, which opens the location step or books, and an
 * accepted location books at once. Network calls run in viewModelScope and write back into the
 * same state, and the warehouse's location mode must be loaded before a booking can finish.
 */
package com.velnotix.wms.ui.adjustment

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velnotix.wms.data.ExpiryDateRules
import com.velnotix.wms.data.MdeSettings
import com.velnotix.wms.data.MdeSettingsRepository
import com.velnotix.wms.data.ScannerKeyEventCollector
import com.velnotix.wms.data.SoundFeedback
import com.velnotix.wms.data.WarehouseRepository
import com.velnotix.wms.ui.stocktake.StorageLocationOption
import dagger.hilt.android.lifecycle.HiltViewModel
import de.velnotix.shared.scanner.BarcodeScanner
import de.velnotix.shared.scanner.ScanResult
import de.velnotix.shared.wawi.MdeArticleLookup
import de.velnotix.shared.wawi.MdeCorrectionCreateRequest
import de.velnotix.shared.wawi.MdeCorrectionCreateResponse
import de.velnotix.shared.wawi.MdeCorrectionLineRequest
import de.velnotix.shared.wawi.MdeEanNotRequiredRequest
import de.velnotix.shared.wawi.MdeEanUpdateRequest
import de.velnotix.shared.wawi.WaWiApiService
import de.velnotix.shared.wawi.net.apiError
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import retrofit2.Response
import java.io.IOException
import java.util.Locale
import java.util.UUID
import javax.inject.Inject

/**
 * Bestandskorrektur-Flow für den MDE:
 * Scan (Richtung kommt von der Auswahlseite) → Menge pro Einzelstück oder Gebinde →
 * (falls der Artikel nachverfolgt wird) Charge/MHD/Seriennummer → Lagerplatz (nur falls in diesem Lager
 * aktiv) → Buchung. Der Endbildschirm bietet „Nächste buchen", das direkt zum Scan zurückspringt.
 *
 * Jede Buchung trägt eine eigene `requestId`.
 */
@HiltViewModel
class StockAdjustmentMdeViewModel @Inject constructor(
    private val scanner: BarcodeScanner,
    private val scannerKeys: ScannerKeyEventCollector,
    private val api: WaWiApiService,
    private val sounds: SoundFeedback,
    mdeSettingsRepo: MdeSettingsRepository,
    private val warehouseRepository: WarehouseRepository,
) : ViewModel() {

    /**
     * LOCATION_PICKER_LIMIT caps the number of locations requested, both for the picker list in
     * loadLocations and for the server lookup of a scanned code in onLocationScanned.
     */
    private companion object {
        const val LOCATION_PICKER_LIMIT = 200
    }

    /**
     * Single source of the screen state. Every change goes through update, whose lambda is retried
     * on concurrent writes, or replaces the whole value, so coroutines finishing in any order each
     * apply their copy to the latest state.
     */
    private val _uiState = MutableStateFlow(AdjustmentUiState())
    val uiState: StateFlow<AdjustmentUiState> = _uiState.asStateFlow()

    /** MDE-Einstellungen. */
    val settings: StateFlow<MdeSettings> = mdeSettingsRepo.settings

    /**
     * Both scan sources stay collected for the lifetime of viewModelScope and feed the same
     * router. The location mode is requested once here so it is usually known before the first
     * booking; performScan and finishOrLocation ask again if it is still missing.
     */
    init {
        // Only successful decodes are routed; any other ScanResult is dropped without feedback.
        scanner.scanResults.onEach { result ->
            if (result is ScanResult.Success) performScan(result.barcode)
        }.launchIn(viewModelScope)
        scannerKeys.scans.onEach { performScan(it) }.launchIn(viewModelScope)
        refreshUsesLocations()
    }

    /**
     * Calling again with the current direction keeps the state, so returning to the screen does
     * not wipe a correction in progress. A different direction discards everything and starts from
     * the default state.
     */
    fun initWithDirection(direction: AdjustmentDirection) {
        if (_uiState.value.direction == direction) return
        _uiState.value = AdjustmentUiState(direction = direction)
    }

    fun onScanInputChange(value: String) {
        // Typing clears the previous error so a stale message does not stay next to fresh input.
        _uiState.update { it.copy(scanInput = value, errorMessage = null) }
    }

    fun submitScan() {
        // Trimmed here only for the blank check; performScan trims again because scanner input
        // arrives untrimmed.
        val value = _uiState.value.scanInput.trim()
        if (value.isBlank()) return
        performScan(value)
    }

    /**
     * Sequence number of the newest article lookup. Each lookup captures its own value, and a
     * reply whose value no longer matches is dropped. Example: scan A gets 1 and scan B gets 2
     * before A answers; A's reply sees 1 != 2 and changes nothing, so only B fills the screen.
     */
    private var lookupSeq = 0

    private fun performScan(barcode: String) {
        // Routing order: an open EAN prompt takes every scan, the location step takes the next,
        // the tracking step takes serials and batches, and only the SCAN step looks up articles.
        // Scans in any other step are ignored.
        if (_uiState.value.eanPromptOpen) { onEanPromptScanned(barcode.trim()); return }
        // Location codes are trimmed here and again in onLocationScanned.
        if (_uiState.value.step == AdjustmentStep.LOCATION) { onLocationScanned(barcode.trim()); return }
        if (_uiState.value.step == AdjustmentStep.TRACKING) {
            when (_uiState.value.trackingPhase) {
                // Passed untrimmed; onSerialScanned trims and validates it itself.
                TrackingPhase.SERIAL -> onSerialScanned(barcode)
                // A scan in the batch phase replaces whatever batch number was typed.
                TrackingPhase.BATCH -> onBatchNumberChange(barcode.trim())
                // The expiry date is entered only through the day/month/year keypad, so scans in
                // this phase are ignored.
                TrackingPhase.EXPIRY -> Unit
            }
            return
        }
        if (_uiState.value.step != AdjustmentStep.SCAN) return
        val value = barcode.trim()
        if (value.isBlank()) return

        // searching is set before the request so the screen can show progress; each branch below
        // clears it, except a stale reply, which leaves that to the newer lookup.
        _uiState.update { it.copy(searching = true, errorMessage = null) }

        val seq = ++lookupSeq
        viewModelScope.launch {
            try {
                val response = api.mdeLookupArticleByBarcode(value, warehouseRepository.getActiveWarehouseId())
                // Checked before the body is used, so an outdated reply neither plays a sound nor
                // changes the state.
                if (seq != lookupSeq) return@launch
                val body = response.body()
                // A hit needs an HTTP success, success = true in the body and a non-null article;
                // anything else is reported as not found.
                if (response.isSuccessful && body?.success == true && body.article != null) {
                    sounds.scanSuccess()
                    val raw = body.article
                    // Factor turning cartons into pieces. Example: a factor of 12.0 gives 12, so a
                    // quantity of 2 later books 24 pieces; a factor below 1 such as 0.5 truncates
                    // to 0 and is raised to 1. Single articles always use 1.
                    val gebindeFactor = if (raw.isGebinde) raw.safePackagingFactor.toInt().coerceAtLeast(1) else 1
                    // Bei einem Gebinde werden Artikelnummer und Name der enthaltenen Komponente angezeigt.
                    val article = if (raw.isGebinde) raw.copy(
                        articleNumber = raw.resolvedFromBom?.componentSku ?: raw.articleNumber,
                        name = raw.resolvedFromBom?.componentName ?: raw.name,
                    ) else raw
                    // Der Bestand im aktiven Lager ersetzt, falls vorhanden, die Sammelzahl `stock`.
                    val displayed = article.warehouseStock?.let { stock -> article.copy(stock = stock) } ?: article
                    // Starts a fresh correction for the new article: quantity 1 with
                    // quantityTouched false, so the first keypad digit replaces the 1 instead of
                    // being appended, and batch, expiry and location from an earlier article are
                    // cleared.
                    _uiState.update { state ->
                        state.copy(
                            searching = false,
                            step = AdjustmentStep.QUANTITY,
                            scanInput = "",
                            article = displayed,
                            quantityStr = "1",
                            quantity = 1,
                            quantityTouched = false,
                            packagingFactor = gebindeFactor,
                            errorMessage = null,
                            infoMessage = if (raw.isGebinde)
                                "Gebinde ${displayed.articleNumber ?: ""}: Anzahl Kartons eintippen — 1 Karton = $gebindeFactor Stück"
                            else null,
                            bestBefore = null,
                            batchNumber = null,
                            storageLocationCode = null,
                        )
                    }
                    // Prefetches the location list so the location step can match scans locally
                    // without another request.
                    loadLocations()
                    // Asks for the location mode again when the request from init failed or no
                    // warehouse was active then.
                    if (!_uiState.value.locationModeKnown) refreshUsesLocations()
                    // Uses the lookup as returned by the server; the displayed copy differs only
                    // in articleNumber, name and stock.
                    maybeOfferEanCapture(raw)
                } else {
                    // Error text falls back from the body's error to the parsed API error to the
                    // bare status. Example: a 404 with neither gives "Artikel nicht gefunden (HTTP
                    // 404)".
                    val err = body?.error ?: response.apiError().text ?: "HTTP ${response.code()}"
                    sounds.error()
                    _uiState.update { it.copy(searching = false, errorMessage = "Artikel nicht gefunden ($err)") }
                }
            } catch (e: Exception) {
                // Exceptions from an outdated lookup are dropped the same way as its replies.
                if (seq != lookupSeq) return@launch
                sounds.error()
                _uiState.update { it.copy(searching = false, errorMessage = "Netzwerk: ${e.message ?: "unbekannt"}") }
            }
        }
    }

    fun onQuantityChange(raw: String) {
        // Only digits are kept, at most six, so the quantity stays within 0..999999. Example:
        // "12a3" becomes "123"; input without digits becomes "0". quantityStr and quantity are
        // always set together.
        val digitsOnly = raw.filter { it.isDigit() }.take(6)
        val q = digitsOnly.ifEmpty { "0" }
        _uiState.update { it.copy(quantityStr = q, quantity = q.toIntOrNull() ?: 0, quantityTouched = true, errorMessage = null) }
    }

    // ── EAN erfassen ────────────────────────────────────────────────────

    /** Öffnet die EAN-Abfrage, wenn der Artikel keine EAN hat und nicht als „EAN nicht nötig" markiert ist. */
    private fun maybeOfferEanCapture(scanned: MdeArticleLookup) {
        // Both flags come from the lookup; an article that already has an EAN or is marked as not
        // needing one gets no prompt.
        val needsPrompt = scanned.hasNoEan && !scanned.safeEanNotRequired
        if (needsPrompt) {
            // Every prompt field is reset so values, conflicts or packaging units from an earlier
            // article cannot appear in the new prompt.
            _uiState.update {
                it.copy(
                    eanPromptOpen = true,
                    eanPromptValue = "",
                    eanPromptNotRequired = false,
                    eanPromptConflict = null,
                    eanPromptPackagingUnits = emptyList(),
                    eanPromptPackagingStep = false,
                    eanPromptPackagingValues = emptyMap(),
                )
            }
        }
    }

    /** Eingabefeld der EAN-Abfrage. */
    fun onEanPromptChange(value: String) {
        // Editing the value clears the last conflict message, so an old 409 text does not stay
        // after the user corrects the EAN.
        _uiState.update { it.copy(eanPromptValue = value.trim(), eanPromptConflict = null) }
    }

    /**
     * Scan während der EAN-Abfrage. Im Gebinde-Schritt füllt er die erste noch leere
     * Verpackungseinheit, sonst die Artikel-EAN.
     */
    private fun onEanPromptScanned(barcode: String) {
        if (barcode.isBlank()) return
        val s = _uiState.value
        // While the packaging step is shown, scans fill the units in list order. Once every unit
        // has a value, further scans are ignored without any sound.
        if (s.eanPromptPackagingStep) {
            val nextEmpty = s.eanPromptPackagingUnits.firstOrNull {
                s.eanPromptPackagingValues[it.id].isNullOrBlank()
            } ?: return
            sounds.scanSuccess()
            _uiState.update {
                it.copy(eanPromptPackagingValues = it.eanPromptPackagingValues + (nextEmpty.id to barcode))
            }
            return
        }
        sounds.scanSuccess()
        // A scanned EAN unchecks "not required", so a save after a scan stores the EAN and then
        // moves on to the packaging units instead of setting the flag.
        _uiState.update { it.copy(eanPromptValue = barcode, eanPromptNotRequired = false, eanPromptConflict = null) }
    }

    /** „Für diesen Artikel wird keine EAN benötigt". */
    fun onEanPromptNotRequiredChange(checked: Boolean) {
        // Checking the box clears the typed EAN, so saving then only sets the flag; unchecking
        // keeps the current value.
        _uiState.update { it.copy(eanPromptNotRequired = checked, eanPromptValue = if (checked) "" else it.eanPromptValue, eanPromptConflict = null) }
    }

    /** Barcode-Eingabe für eine Verpackungseinheit. */
    fun onEanPromptPackagingChange(unitId: String, value: String) {
        // Adding a pair with an existing unit id replaces that unit's value, so retyping a field
        // overwrites it.
        _uiState.update { s ->
            s.copy(eanPromptPackagingValues = s.eanPromptPackagingValues + (unitId to value.trim()))
        }
    }

    /** Schließt die EAN-Abfrage ohne zu speichern. */
    fun dismissEanPrompt() {
        // Packaging units and values are left as they are; maybeOfferEanCapture and
        // loadPackagingUnitsForEanPrompt set them again before the prompt shows them.
        _uiState.update {
            it.copy(eanPromptOpen = false, eanPromptValue = "", eanPromptConflict = null, eanPromptPackagingStep = false)
        }
    }

    /**
     * Speichert die eingegebene EAN am Artikel und/oder markiert ihn als „EAN nicht nötig".
     * Bei 409 (EAN bereits vergeben) wird, falls bekannt, der Inhaber angezeigt.
     * Nach gespeicherter EAN folgt die Abfrage der Gebinde-EANs.
     */
    fun saveEanPrompt() {
        // Needs the current article for its id. Nothing entered with the box unchecked simply
        // closes the prompt without a request.
        val article = _uiState.value.article ?: return
        val articleId = article.articleId
        val ean = _uiState.value.eanPromptValue.trim()
        val notRequired = _uiState.value.eanPromptNotRequired
        if (ean.isBlank() && !notRequired) { dismissEanPrompt(); return }

        // eanPromptSaving stays true until one of the branches below clears it; every return path
        // of this coroutine, including the packaging load, resets it.
        viewModelScope.launch {
            _uiState.update { it.copy(eanPromptSaving = true, eanPromptConflict = null) }
            try {
                if (ean.isNotBlank()) {
                    // A new clientRequestId is created for each save, so pressing save again sends
                    // a separate request.
                    val resp = api.updateMdeArticleEan(
                        articleId,
                        MdeEanUpdateRequest(ean = ean, clientRequestId = UUID.randomUUID().toString()),
                    )
                    if (resp.code() == 409) {
                        val failure = resp.apiError()
                        // Builds the holder text from the conflict's sku and name. Example: sku
                        // "A1" and name "Box" give "Art. A1 · Box"; only a name gives that name;
                        // neither gives null, and the message is then just the error text.
                        val held = failure.conflict?.let { c ->
                            listOfNotNull(c.sku?.let { "Art. $it" }, c.name)
                                .joinToString(" · ").ifBlank { null }
                        }
                        sounds.error()
                        _uiState.update {
                            it.copy(
                                eanPromptSaving = false,
                                eanPromptConflict = listOfNotNull(
                                    failure.text ?: "EAN ist bereits vergeben",
                                    held?.let { h -> "($h)" },
                                ).joinToString(" "),
                            )
                        }
                        return@launch
                    }
                    // Without permission the prompt closes and the reason moves to infoMessage, so
                    // the correction itself is not held up.
                    if (resp.code() == 403) {
                        sounds.error()
                        _uiState.update {
                            it.copy(
                                eanPromptOpen = false,
                                eanPromptSaving = false,
                                infoMessage = "Keine Berechtigung zum Ändern von Artikeln",
                            )
                        }
                        return@launch
                    }
                    // Any other failure keeps the prompt open with the message so the user can
                    // change the EAN or dismiss.
                    if (!resp.isSuccessful) {
                        val msg = resp.apiError().text ?: "HTTP ${resp.code()}"
                        sounds.error()
                        _uiState.update { it.copy(eanPromptSaving = false, eanPromptConflict = msg) }
                        return@launch
                    }
                    // Only the local article copy is updated, so the screen shows the new EAN
                    // without another lookup.
                    _uiState.update { it.copy(article = it.article?.copy(ean = ean)) }
                }
                // With the box unchecked the flag request is skipped and the prompt moves on to
                // the EANs of the packaging units.
                if (!notRequired) {
                    sounds.scanSuccess()
                    loadPackagingUnitsForEanPrompt(articleId)
                    return@launch
                }
                // A failure to set the flag (HTTP error or exception) only produces an info
                // message, leaves the article unmarked and does not fail the EAN already saved.
                val flagError = try {
                    val resp = api.setMdeArticleEanNotRequired(articleId, MdeEanNotRequiredRequest(true))
                    // An unsuccessful response becomes its API error text or the bare status; null
                    // means the flag was stored.
                    if (resp.isSuccessful) null else resp.apiError().text ?: "HTTP ${resp.code()}"
                } catch (e: Exception) {
                    e.message ?: "unbekannt"
                }
                if (flagError == null) {
                    // Mirrors the stored flag in the local article copy.
                    _uiState.update { it.copy(article = it.article?.copy(eanNotRequired = true)) }
                    sounds.scanSuccess()
                } else {
                    _uiState.update { it.copy(infoMessage = "Kennzeichen nicht gespeichert: $flagError") }
                    sounds.error()
                }
                // The prompt closes whether or not the flag was stored.
                _uiState.update { it.copy(eanPromptOpen = false, eanPromptSaving = false) }
            } catch (e: Exception) {
                sounds.error()
                _uiState.update { it.copy(eanPromptSaving = false, eanPromptConflict = e.message ?: "Speichern fehlgeschlagen") }
            }
        }
    }

    /**
     * Lädt die Verpackungseinheiten des Artikels ohne EAN und bietet sie zur Erfassung an.
     * Gibt es keine (oder schlägt die Abfrage fehl), wird die EAN-Abfrage geschlossen.
     */
    private suspend fun loadPackagingUnitsForEanPrompt(articleId: String) {
        val units = try {
            // Only units without an EAN are offered. A failed request, a missing body or an
            // article without such units all give an empty list, which closes the prompt without a
            // message.
            api.getMdeArticleInfoById(articleId).body()?.article?.safePackagingUnits
                .orEmpty().filter { it.ean.isNullOrBlank() }
        } catch (e: Exception) {
            emptyList()
        }
        if (units.isEmpty()) {
            _uiState.update { it.copy(eanPromptOpen = false, eanPromptSaving = false, eanPromptPackagingStep = false) }
            return
        }
        // Values start empty; onEanPromptScanned and onEanPromptPackagingChange fill them per unit
        // id.
        _uiState.update {
            it.copy(
                eanPromptSaving = false,
                eanPromptPackagingStep = true,
                eanPromptPackagingUnits = units,
                eanPromptPackagingValues = emptyMap(),
            )
        }
    }

    /** Speichert die erfassten Gebinde-EANs; leere Felder werden übersprungen. */
    fun savePackagingEans() {
        // Blank fields are dropped first, so an all-empty form closes the prompt without any
        // request.
        val values = _uiState.value.eanPromptPackagingValues.filterValues { it.isNotBlank() }
        if (values.isEmpty()) { dismissEanPrompt(); return }

        viewModelScope.launch {
            _uiState.update { it.copy(eanPromptSaving = true) }
            var failures = 0
            // Each unit is sent on its own with its own clientRequestId, and a failure or
            // exception for one unit does not stop the others. Example: three values with one
            // rejected give "1 von 3 Gebinde-EAN(s) nicht gespeichert"; with no failures the
            // existing infoMessage is kept.
            for ((unitId, ean) in values) {
                try {
                    val resp = api.updateMdePackagingEan(unitId, MdeEanUpdateRequest(ean = ean, clientRequestId = UUID.randomUUID().toString()))
                    if (!resp.isSuccessful) failures++
                } catch (e: Exception) {
                    failures++
                }
            }
            if (failures > 0) sounds.error() else sounds.scanSuccess()
            _uiState.update {
                it.copy(
                    eanPromptOpen = false,
                    eanPromptSaving = false,
                    eanPromptPackagingStep = false,
                    infoMessage = if (failures > 0) "$failures von ${values.size} Gebinde-EAN(s) nicht gespeichert" else it.infoMessage,
                )
            }
        }
    }

    fun onQuantityDigit(digit: Int) {
        val cur = _uiState.value.quantityStr
        // An untouched quantity or a lone "0" is replaced by the digit, otherwise the digit is
        // appended. Example: after a lookup "1" is untouched, so 5 gives "5" and then 2 gives
        // "52". onQuantityChange marks the field touched and enforces the six-digit cap.
        val next = if (!_uiState.value.quantityTouched) digit.toString()
            else if (cur == "0") digit.toString() else cur + digit
        onQuantityChange(next)
    }
    /**
     * Removing the last digit of "7" leaves "0", never an empty field.
     */
    fun onQuantityBackspace() = onQuantityChange(_uiState.value.quantityStr.dropLast(1).ifEmpty { "0" })
    fun onQuantityClear() = onQuantityChange("0")

    // ── Grund / Notiz ───────────────────────────────────────────────────

    fun onReasonChange(reason: AdjustmentReason) {
        // The reason's wire value is what book sends with the correction.
        _uiState.update { it.copy(reason = reason) }
    }

    fun onNotesChange(value: String) {
        // Stored as typed; book sends blank notes as null.
        _uiState.update { it.copy(notes = value) }
    }

    // ── MHD ─────────────────────────────────────────────────────────

    fun onBestBeforeChange(iso: String?) {
        // Sets the date directly as an ISO string without touching the day, month and year fields
        // of the keypad wizard.
        _uiState.update { it.copy(bestBefore = iso, errorMessage = null) }
    }

    /** Setzt die MHD-Eingabe (Tag → Monat → Jahr) auf den Anfang zurück. */
    private fun resetExpiryWizard() {
        // Also clears bestBefore, so when proceedFromQuantity calls this, a date chosen earlier,
        // including one taken from a batch, is dropped.
        _uiState.update {
            it.copy(
                bestBefore = null, errorMessage = null,
                expiryPhase = ExpiryPhase.DAY, expiryDay = "", expiryMonth = 0, expiryYear = 0,
            )
        }
    }

    /**
     * MHD-Eingabe Schritt 1/3: Tag-Ziffern. Eine erste Ziffer ab 4 kann nur ein einstelliger Tag
     * sein und springt direkt zum Monat; sonst wird eine zweite Ziffer erwartet.
     */
    fun onExpiryDayDigit(digit: Int) {
        val s = _uiState.value
        if (s.expiryDay.isEmpty()) {
            // Example: 5 becomes day "05" and moves on to the month. Digits 0 to 3 stay in the day
            // phase waiting for a second digit.
            if (digit >= 4) {
                val day = "0$digit"
                _uiState.update { it.copy(expiryDay = day, expiryPhase = ExpiryPhase.MONTH, errorMessage = null) }
            } else {
                _uiState.update { it.copy(expiryDay = digit.toString(), errorMessage = null) }
            }
        } else {
            val candidate = s.expiryDay + digit
            val number = candidate.toIntOrNull() ?: 0
            // The two digits must form 1..31; month length is handled later. Example: 3 then 2
            // gives 32 and 0 then 0 gives 0, both rejected with the day cleared; 1 then 2 gives
            // "12" and moves to the month.
            if (number !in 1..31) {
                sounds.error()
                _uiState.update { it.copy(errorMessage = "Ungültiger Tag", expiryDay = "") }
                return
            }
            _uiState.update {
                it.copy(
                    expiryDay = candidate.padStart(2, '0'),
                    expiryPhase = ExpiryPhase.MONTH,
                    errorMessage = null,
                )
            }
        }
    }

    /** Löscht die letzte Tag-Ziffer. */
    fun onExpiryDayBackspace() {
        // The phase is left unchanged.
        _uiState.update { it.copy(expiryDay = it.expiryDay.dropLast(1), errorMessage = null) }
    }

    /** Leert die Tag-Eingabe. */
    fun onExpiryDayClear() {
        _uiState.update { it.copy(expiryDay = "", errorMessage = null) }
    }

    /**
     * Monatsauswahl: korrigiert einen bereits eingegebenen Tag auf die Länge des Monats
     * (z. B. 31. → 30.) und wechselt zur Jahresauswahl. Eine Korrektur wird als Hinweis angezeigt.
     */
    fun onExpiryMonthSelect(month: Int) {
        if (month !in 1..12) return
        val s = _uiState.value
        // A month is accepted even without a day; then nothing is clamped and no notice is shown.
        // The year is still unknown here, so the day is clamped again in onExpiryYearSelect.
        val day = s.expiryDay.toIntOrNull()
        val correctedDay = day?.let { ExpiryDateRules.clampDay(it, month) }
        val notice = if (day != null && correctedDay != null) {
            ExpiryDateRules.correctionNotice(day, correctedDay, month, year = null)
        } else null
        // Any correction notice plays the error sound and is shown as errorMessage, while the
        // phase still advances to the year.
        if (notice != null) sounds.error()
        _uiState.update {
            it.copy(
                expiryMonth = month,
                expiryDay = correctedDay?.toString()?.padStart(2, '0') ?: it.expiryDay,
                expiryPhase = ExpiryPhase.YEAR,
                errorMessage = notice,
            )
        }
    }

    /**
     * Jahresauswahl: korrigiert den Tag ggf. für Schaltjahre und setzt das MHD als ISO-Datum.
     */
    fun onExpiryYearSelect(year: Int) {
        val s = _uiState.value
        // Without a day and a month the year choice is ignored and no date is set.
        if (s.expiryDay.isBlank() || s.expiryMonth == 0) return
        val typedDay = s.expiryDay.toIntOrNull() ?: return
        val correctedDay = ExpiryDateRules.clampDay(typedDay, s.expiryMonth, year)
        val notice = ExpiryDateRules.correctionNotice(typedDay, correctedDay, s.expiryMonth, year)
        if (notice != null) sounds.error()
        // Locale.ROOT keeps ASCII digits whatever the device locale; the pattern pads the year to
        // four digits and month and day to two, the same form that selectBatchFromInventory
        // splits.
        val iso = "%04d-%02d-%02d".format(Locale.ROOT, year, s.expiryMonth, correctedDay)
        _uiState.update {
            it.copy(
                expiryYear = year,
                expiryDay = correctedDay.toString().padStart(2, '0'),
                bestBefore = iso,
                errorMessage = notice,
            )
        }
    }

    /** Geht in der MHD-Eingabe einen Schritt zurück. */
    fun onExpiryPhaseBack() {
        _uiState.update {
            // YEAR goes back to the month and clears the month and the date; MONTH goes back to
            // the day and clears the day; DAY stays.
            when (it.expiryPhase) {
                ExpiryPhase.YEAR -> it.copy(expiryPhase = ExpiryPhase.MONTH, expiryMonth = 0, bestBefore = null, errorMessage = null)
                ExpiryPhase.MONTH -> it.copy(expiryPhase = ExpiryPhase.DAY, expiryDay = "", bestBefore = null, errorMessage = null)
                ExpiryPhase.DAY -> it
            }
        }
    }

    /**
     * Springt zu einer MHD-Phase zurück, sofern die vorherigen Phasen bereits ausgefüllt sind.
     */
    fun onExpiryJumpToPhase(phase: ExpiryPhase) {
        _uiState.update {
            // DAY is always reachable and clears the day. MONTH needs a day and clears the month;
            // YEAR needs a day and a month and keeps the values and the date. A jump whose
            // condition fails leaves the state unchanged.
            when (phase) {
                ExpiryPhase.DAY -> it.copy(
                    expiryPhase = ExpiryPhase.DAY, expiryDay = "", bestBefore = null, errorMessage = null,
                )
                ExpiryPhase.MONTH -> if (it.expiryDay.isBlank()) it else it.copy(
                    expiryPhase = ExpiryPhase.MONTH, expiryMonth = 0, bestBefore = null, errorMessage = null,
                )
                ExpiryPhase.YEAR -> if (it.expiryDay.isBlank() || it.expiryMonth <= 0) it else it.copy(
                    expiryPhase = ExpiryPhase.YEAR, errorMessage = null,
                )
            }
        }
    }

    // ── Charge ──────────────────────────────────────────────────────────

    fun onBatchNumberChange(value: String) {
        // Blank becomes null, so confirmTrackingAndBook treats a cleared field as missing.
        _uiState.update { it.copy(batchNumber = value.ifBlank { null }, errorMessage = null) }
    }

    // ── Lagerplatz ───────────────────────────────────────────────────────

    fun onStorageLocationChange(value: String) {
        // Blank becomes null; book sends the code as it is stored here.
        _uiState.update { it.copy(storageLocationCode = value.ifBlank { null }) }
    }

    /**
     * Übernimmt Charge/MHD/Lagerplatz einer Charge aus dem Bestand und merkt sich
     * `selectedBatchIndex`, damit beim Buchen eine Überschreitung des Chargenbestands erkannt wird.
     */
    fun selectBatchFromInventory(index: Int) {
        val s = _uiState.value
        // No article or an index outside safeBatches does nothing.
        val article = s.article ?: return
        val batch = article.safeBatches.getOrNull(index) ?: return
        // MHD liegt als „JJJJ-MM-TT" vor.
        val parts = batch.expiryDate.split("-")
        // Missing or non-numeric parts give 0 for year and month and an empty day. The wizard
        // jumps to YEAR with the full date already in bestBefore.
        val y = parts.getOrNull(0)?.toIntOrNull() ?: 0
        val m = parts.getOrNull(1)?.toIntOrNull() ?: 0
        val d = parts.getOrNull(2) ?: ""
        _uiState.update {
            it.copy(
                selectedBatchIndex = index,
                bestBefore = batch.expiryDate,
                batchNumber = batch.batchNumber,
                storageLocationCode = batch.storageLocationCode,
                expiryDay = d, expiryMonth = m, expiryYear = y,
                expiryPhase = ExpiryPhase.YEAR, errorMessage = null,
            )
        }
    }

    // ── Seriennummern ───────────────────────────────────────────────────

    /**
     * Erfasst eine Seriennummer.
     *
     *   • Zugang (+): jede neue Seriennummer bis zur eingegebenen Menge.
     *   • Abgang (-): nur Seriennummern aus dem Artikelbestand (sofern dieser welche liefert),
     *     ebenfalls bis zur eingegebenen Menge.
     *
     * Doppelte Seriennummern werden abgewiesen.
     */
    fun onSerialScanned(serial: String) {
        val sn = serial.trim()
        if (sn.isBlank()) return
        val s = _uiState.value
        val article = s.article ?: return

        // Duplicates are checked first, so a repeated serial is reported as such even when the cap
        // is already reached.
        if (sn in s.serialNumbers) {
            sounds.error()
            _uiState.update { it.copy(errorMessage = "Seriennummer doppelt: $sn") }
            return
        }

        // One serial per piece: the cap is quantity × packaging factor, as confirmTrackingAndBook requires.
        val pieces = s.quantity * s.packagingFactor
        // Example: 2 cartons with a factor of 6 allow 12 serials.
        if (s.isIncrease) {
            // On an increase the cap compares against the pieces. Once reached, any further scan
            // is rejected.
            if (s.serialNumbers.size >= pieces) {
                sounds.error()
                _uiState.update { it.copy(errorMessage = "Bereits $pieces Seriennummern gescannt") }
                return
            }
        } else {
            // On a decrease the serials listed in the lookup limit what can be taken out; when the
            // lookup lists none, any serial passes this check.
            val heldSerials = article.safeSerials.map { it.serialNumber }
            if (heldSerials.isNotEmpty() && sn !in heldSerials) {
                sounds.error()
                _uiState.update { it.copy(errorMessage = "Nicht im Bestand: $sn") }
                return
            }
            if (s.serialNumbers.size >= pieces) {
                sounds.error()
                _uiState.update { it.copy(errorMessage = "Bereits $pieces Stück gewählt") }
                return
            }
        }

        sounds.scanSuccess()
        // Appended in scan order; removeSerial takes a serial out again.
        _uiState.update { it.copy(serialNumbers = it.serialNumbers + sn, errorMessage = null) }
    }

    fun removeSerial(serial: String) {
        // List minus removes the first matching entry, which is the only one because duplicates
        // are rejected.
        _uiState.update { it.copy(serialNumbers = it.serialNumbers - serial) }
    }

    // ── Schrittwechsel ──────────────────────────────────────────────────

    fun proceedFromQuantity() {
        val s = _uiState.value
        // Needs an article, and the quantity must be positive before the stock is looked at.
        val article = s.article ?: return

        if (s.quantity <= 0) {
            _uiState.update { it.copy(errorMessage = "Menge muss > 0 sein") }
            return
        }

        // Bestand in Stück prüfen (Gebinde × Faktor).
        val pieces = s.quantity * s.packagingFactor
        // A missing stock counts as 0, so any decrease is then rejected. Example: 3 cartons × 10 =
        // 30 pieces against a stock of 25 is refused.
        val currentStock = article.stock ?: 0
        if (!s.isIncrease && pieces > currentStock) {
            _uiState.update { it.copy(errorMessage = "Nicht genug Bestand (aktuell $currentStock)") }
            return
        }

        val current = _uiState.value
        // needsTracking decides between the tracking step and finishOrLocation; the first phase
        // depends on the article flags and the direction.
        if (current.needsTracking) {
            if (current.showExpiryInput) resetExpiryWizard()
            _uiState.update {
                it.copy(
                    step = AdjustmentStep.TRACKING,
                    trackingPhase = firstTrackingPhase(article, current.isIncrease),
                    errorMessage = null,
                )
            }
        } else {
            finishOrLocation()
        }
    }

    /** Erste Nachverfolgungsphase; die Charge wird nur beim Zugang abgefragt. */
    private fun firstTrackingPhase(article: MdeArticleLookup, isIncrease: Boolean): TrackingPhase = when {
        // The order BATCH, EXPIRY, SERIAL matches the lists in nextTrackingPhase and
        // previousTrackingPhase. When no flag applies, for example a decrease of an article that
        // only needs a batch, BATCH is returned although it is not in those lists;
        // nextTrackingPhase then gives null and the next step goes straight to
        // confirmTrackingAndBook.
        article.safeRequiresBatch && isIncrease -> TrackingPhase.BATCH
        article.safeRequiresExpiry -> TrackingPhase.EXPIRY
        article.safeRequiresSerial -> TrackingPhase.SERIAL
        else -> TrackingPhase.BATCH
    }

    fun proceedToNextTrackingPhase() {
        val s = _uiState.value
        val article = s.article ?: return
        // null means the current phase is the last one or is not in the list, so the entries are
        // validated and booked.
        val next = nextTrackingPhase(article, s)
        if (next == null) {
            confirmTrackingAndBook()
        } else {
            _uiState.update { it.copy(trackingPhase = next, errorMessage = null) }
        }
    }

    /** Geht eine Nachverfolgungsphase zurück; die Eingaben bleiben erhalten. */
    fun previousTrackingPhase(): Boolean {
        val s = _uiState.value
        val article = s.article ?: return false
        // Built the same way as in nextTrackingPhase; both lists must keep the order used by
        // firstTrackingPhase.
        val all = buildList {
            if (article.safeRequiresBatch && s.isIncrease) add(TrackingPhase.BATCH)
            if (article.safeRequiresExpiry) add(TrackingPhase.EXPIRY)
            if (article.safeRequiresSerial) add(TrackingPhase.SERIAL)
        }
        val idx = all.indexOf(s.trackingPhase)
        // false at the first phase or when the current phase is not in the list, which lets
        // goBackOneStep leave the tracking step.
        if (idx <= 0) return false
        _uiState.update { it.copy(trackingPhase = all[idx - 1], errorMessage = null) }
        return true
    }

    private fun nextTrackingPhase(article: MdeArticleLookup, s: AdjustmentUiState): TrackingPhase? {
        val all = buildList {
            if (article.safeRequiresBatch && s.isIncrease) add(TrackingPhase.BATCH)
            if (article.safeRequiresExpiry) add(TrackingPhase.EXPIRY)
            if (article.safeRequiresSerial) add(TrackingPhase.SERIAL)
        }
        val idx = all.indexOf(s.trackingPhase)
        // Example: an increase with batch and serial required gives [BATCH, SERIAL]; from BATCH
        // the next is SERIAL, from SERIAL it is null.
        return if (idx >= 0 && idx + 1 < all.size) all[idx + 1] else null
    }

    fun confirmTrackingAndBook() {
        val s        = _uiState.value
        val article  = s.article ?: return

        // Checked in the order expiry, batch, serials, and only the first missing item is
        // reported. The batch check applies on a decrease too, where the usual phase order has no
        // batch phase.
        if (article.safeRequiresExpiry && (s.bestBefore.isNullOrBlank())) {
            sounds.error()
            _uiState.update { it.copy(errorMessage = "MHD erforderlich") }
            return
        }
        if (article.safeRequiresBatch && (s.batchNumber.isNullOrBlank())) {
            sounds.error()
            _uiState.update { it.copy(errorMessage = "Chargennummer erforderlich") }
            return
        }
        // Example: 2 cartons × 6 need exactly 12 serials; 11 or 13 are refused.
        val pieces = s.quantity * s.packagingFactor
        // Seriennummern müssen genau der Stückzahl entsprechen.
        if (article.safeRequiresSerial && s.serialNumbers.size != pieces) {
            sounds.error()
            _uiState.update {
                it.copy(
                    errorMessage = "Bitte $pieces Seriennummer(n) erfassen (aktuell ${s.serialNumbers.size})",
                )
            }
            return
        }

        finishOrLocation()
    }

    // ── Lagerplatz-Schritt ──────────────────────────────────────────────

    private var locationSearchJob: Job? = null
    /**
     * locationLoadJob cancels the previous list load so a slower old response cannot overwrite a
     * newer list; locationSearchJob holds the pending delayed picker search.
     */
    private var locationLoadJob: Job? = null

    /** Lädt die aktiven Lagerplätze des aktiven Lagers, optional gefiltert nach [search]. */
    private fun loadLocations(search: String? = null) {
        val warehouseId = warehouseRepository.getActiveWarehouseId()
        // Without an active warehouse the list is emptied and no request is made.
        if (warehouseId.isNullOrBlank()) {
            _uiState.update { it.copy(availableLocations = emptyList()) }
            return
        }
        locationLoadJob?.cancel()
        locationLoadJob = viewModelScope.launch {
            try {
                val response = api.getStorageLocations(
                    warehouseId = warehouseId,
                    search = search?.takeIf { it.isNotBlank() },
                    limit = LOCATION_PICKER_LIMIT,
                )
                // A failed response keeps the list loaded before. Only active locations with a
                // code are offered.
                if (!response.isSuccessful) return@launch
                val locations = response.body()?.storageLocations.orEmpty()
                    .filter { it.isActive && it.code.isNotBlank() }
                    .map { StorageLocationOption(code = it.code, name = it.name, zone = it.zone) }
                _uiState.update { it.copy(availableLocations = locations) }
            } catch (e: Exception) {
                // Fehler beim Laden werden ignoriert; der Lagerplatz kann weiterhin gescannt werden.
            }
        }
    }

    /** Fragt ab, ob das aktive Lager Lagerplätze verwendet. */
    private fun refreshUsesLocations() {
        val warehouseId: String? = warehouseRepository.getActiveWarehouseId()
        // Without an active warehouse locationModeKnown stays false, so finishOrLocation keeps
        // refusing until a later call succeeds.
        if (warehouseId.isNullOrBlank()) return
        viewModelScope.launch {
            try {
                val response = api.getWarehouseStatus(warehouseId)
                val uses = response.body()?.useStorageLocations
                // Only a successful reply with a value marks the mode as known; several calls may
                // run at once, and each writes the same two fields.
                if (response.isSuccessful && uses != null) {
                    _uiState.update { it.copy(usesLocations = uses, locationModeKnown = true) }
                }
            } catch (e: Exception) {
                // `locationModeKnown` bleibt false; finishOrLocation() fragt dann erneut an.
            }
        }
    }

    /**
     * Nach Menge/Nachverfolgung: in Lagern mit Lagerplätzen folgt der Lagerplatz-Schritt,
     * sonst wird direkt gebucht. Ist die Einstellung noch unbekannt, wird nicht gebucht.
     */
    private fun finishOrLocation() {
        // An unknown mode blocks the booking with a message and starts another request; the user
        // has to confirm again once it has arrived.
        if (!_uiState.value.locationModeKnown) {
            sounds.error()
            _uiState.update {
                it.copy(errorMessage = "Lagerplatz-Einstellung noch nicht geladen — bitte kurz warten und erneut bestätigen.")
            }
            refreshUsesLocations()
            return
        }
        // Entering LOCATION clears scanInput so the next scan or entry is taken as a location
        // code.
        if (_uiState.value.usesLocations) {
            _uiState.update {
                it.copy(step = AdjustmentStep.LOCATION, scanInput = "", errorMessage = null, locationPickerOpen = false)
            }
        } else {
            book()
        }
    }

    /** Verarbeitet einen Lagerplatz-Scan; unbekannte Codes werden beim Server nachgeschlagen. */
    fun onLocationScanned(rawCode: String) {
        val code = rawCode.trim()
        if (code.isEmpty()) return
        // The local list is matched ignoring case, and the stored code is used. Example: scanning
        // "a-01" matches "A-01" and books "A-01".
        val local = _uiState.value.availableLocations.find {
            it.code.equals(code, ignoreCase = true)
        }
        if (local != null) {
            acceptLocation(local.code)
            return
        }
        // Codes not in the list, which is limited and may be filtered by a picker search, are
        // searched on the server; only an active location whose code matches exactly, ignoring
        // case, is accepted. A failed request or an exception counts as not found.
        val warehouseId = warehouseRepository.getActiveWarehouseId()
        viewModelScope.launch {
            val remote = try {
                val response = api.getStorageLocations(
                    warehouseId = warehouseId,
                    search = code,
                    limit = LOCATION_PICKER_LIMIT,
                )
                if (!response.isSuccessful) null
                else response.body()?.storageLocations.orEmpty()
                    .firstOrNull { it.isActive && it.code.equals(code, ignoreCase = true) }
            } catch (e: Exception) {
                null
            }
            if (remote == null) {
                sounds.error()
                _uiState.update {
                    it.copy(scanInput = "", errorMessage = "Lagerplatz „$code“ ist in diesem Lager nicht gepflegt.")
                }
                return@launch
            }
            acceptLocation(remote.code)
        }
    }

    /** Übernimmt den Lagerplatz und bucht. */
    private fun acceptLocation(code: String) {
        // Accepting a location immediately calls book, so a location scan is also the final
        // confirmation.
        sounds.scanSuccess()
        _uiState.update {
            it.copy(storageLocationCode = code, scanInput = "", errorMessage = null, locationPickerOpen = false)
        }
        book()
    }

    // ── Lagerplatz-Picker ───────────────────────────────────────────────

    /** Öffnet die Lagerplatz-Auswahl. */
    fun openLocationPicker() {
        // The search field is reset and the full list reloaded, dropping any filter from an
        // earlier search.
        _uiState.update { it.copy(locationPickerOpen = true, locationSearch = "") }
        loadLocations()
    }

    fun closeLocationPicker() {
        _uiState.update { it.copy(locationPickerOpen = false) }
    }

    /** Suche im Picker, mit 300 ms Verzögerung an den Server weitergereicht. */
    fun onLocationSearchChange(v: String) {
        _uiState.update { it.copy(locationSearch = v) }
        // Each change cancels the pending search, and the load runs only after 300 ms without
        // further input. Example: typing "A1" quickly sends a single request for "A1". An empty
        // value loads the unfiltered list because loadLocations drops blank searches.
        locationSearchJob?.cancel()
        locationSearchJob = viewModelScope.launch {
            delay(300)
            loadLocations(search = v)
        }
    }

    fun selectLocationFromPicker(code: String) {
        // Only fills scanInput and closes the picker; the location is taken and booked when that
        // input is submitted through submitScan.
        _uiState.update { it.copy(scanInput = code, errorMessage = null, locationPickerOpen = false) }
    }

    fun dismissBatchShortfall() {
        // Closing the dialog keeps remainderToBook, and nothing is booked.
        _uiState.update { it.copy(batchShortfallOpen = false) }
    }

    /** Bucht nur die in der gewählten Charge vorhandene Menge. */
    fun bookOnlySelectedBatch() {
        val available = _uiState.value.batchShortfallAvailable
        // Clears any remainder, so after a successful booking book ends at COMPLETED. Booking
        // exactly the batch quantity passes the shortfall check in book, since available is not
        // greater than that batch's quantity.
        _uiState.update { it.copy(batchShortfallOpen = false, remainderToBook = 0) }
        if (available > 0) book(overridePieces = available)
    }

    /** Bucht die Menge der gewählten Charge und merkt sich den Rest für eine weitere Charge. */
    fun bookRestFromAnotherBatch() {
        val s = _uiState.value
        val available = s.batchShortfallAvailable
        // Example: 30 requested and 18 available books 18 and keeps 12; after success book reloads
        // the article and returns to TRACKING with a quantity of 12. With nothing available no
        // booking is made and the remainder is dropped.
        val remaining = (s.batchShortfallRequested - available).coerceAtLeast(0)
        _uiState.update {
            it.copy(batchShortfallOpen = false, remainderToBook = remaining)
        }
        if (available > 0) book(overridePieces = available)
        else _uiState.update { it.copy(remainderToBook = 0) }
    }

    /**
     * Legt eine Korrektur an und wiederholt bei 502/503/504 oder einer IOException
     * bis zu [maxAttempts] Mal mit steigender Wartezeit (1,5 s × Versuch).
     * Beim letzten Versuch wird die Antwort zurückgegeben bzw. die IOException geworfen.
     */
    private suspend fun createCorrectionWithRetry(
        request: MdeCorrectionCreateRequest,
        maxAttempts: Int = 3,
    ): Response<MdeCorrectionCreateResponse> {
        // The same request, including its clientRequestId, is sent on every attempt. Example with
        // three attempts: 503, wait 1.5 s, 503, wait 3 s, then the third response is returned
        // whatever its status.
        var attempt = 0
        while (true) {
            attempt++
            try {
                val response = api.createMdeCorrection(request)
                val code = response.code()
                // Any status other than 502, 503 or 504, success or not, is returned at once.
                if (code !in listOf(502, 503, 504) || attempt >= maxAttempts) return response
                _uiState.update {
                    it.copy(infoMessage = "Server überlastet – erneuter Versuch ${attempt + 1}/$maxAttempts …")
                }
                delay(1500L * attempt)
            } catch (e: IOException) {
                if (attempt >= maxAttempts) throw e
                _uiState.update {
                    it.copy(infoMessage = "Zeitüberschreitung – erneuter Versuch ${attempt + 1}/$maxAttempts …")
                }
                delay(1500L * attempt)
            }
        }
    }

    /**
     * Bucht die Korrektur.
     *
     * [overridePieces] bucht eine abweichende Stückzahl (z. B. nur den Bestand der gewählten Charge).
     * `null` bucht Menge × Gebindefaktor.
     */
    fun book(overridePieces: Int? = null) {
        val s        = _uiState.value
        val article  = s.article ?: return
        // Returns while an earlier booking is still marked as running.
        if (s.booking) return

        if (s.quantity <= 0) {
            _uiState.update { it.copy(errorMessage = "Menge muss > 0 sein") }
            return
        }

        // Beim Zugang ist das MHD Pflicht, falls der Artikel es verlangt; sonst zurück zur MHD-Eingabe.
        if (s.isIncrease && article.safeRequiresExpiry && s.bestBefore.isNullOrBlank()) {
            // Only the phase is switched back to the expiry input; the step stays as it is.
            _uiState.update {
                it.copy(
                    errorMessage = "Für diesen Artikel ist das MHD Pflicht — bitte erfassen",
                    trackingPhase = TrackingPhase.EXPIRY,
                )
            }
            return
        }

        // Stock is checked again here because book is also reached from the location step and from
        // the shortfall dialog with overridePieces.
        val pieces = overridePieces ?: (s.quantity * s.packagingFactor)
        val currentStock = article.stock ?: 0
        if (!s.isIncrease && pieces > currentStock) {
            _uiState.update { it.copy(errorMessage = "Nicht genug Bestand (aktuell $currentStock)") }
            return
        }

        // Übersteigt die Menge den Bestand der gewählten Charge, wird der Aufteilungsdialog gezeigt.
        if (!s.isIncrease) {
            // Only a batch chosen via selectBatchFromInventory is checked. Example: 30 pieces
            // against a batch holding 18 opens the dialog with requested 30 and available 18, and
            // nothing is sent yet.
            val selectedBatch = s.selectedBatchIndex?.let { article.safeBatches.getOrNull(it) }
            if (selectedBatch != null && pieces > selectedBatch.quantity) {
                _uiState.update {
                    it.copy(
                        errorMessage = null,
                        infoMessage = null,
                        batchShortfallOpen = true,
                        batchShortfallRequested = pieces,
                        batchShortfallAvailable = selectedBatch.quantity,
                    )
                }
                return
            }
        }

        // Barcode der Buchungszeile: bei Gebinden bevorzugt die Komponenten-Artikelnummer,
        // sonst EAN, Barcode bzw. Artikelnummer.
        val barcode: String = if (article.isGebinde) article.resolvedFromBom?.componentSku?.takeIf { it.isNotBlank() }
            ?: article.articleNumber?.takeIf { it.isNotBlank() }
            ?: article.ean?.takeIf { it.isNotBlank() }
            ?: article.barcode?.takeIf { it.isNotBlank() }
            ?: return
        else article.ean?.takeIf { it.isNotBlank() }
            ?: article.barcode?.takeIf { it.isNotBlank() }
            ?: article.articleNumber?.takeIf { it.isNotBlank() }
            ?: return

        // Reached only with a non-blank barcode; when none of the candidates is set the method has
        // already returned without a request or message.
        viewModelScope.launch {
            // booking and the info text are set before the request; every outcome below sets
            // booking back to false.
            _uiState.update { it.copy(booking = true, errorMessage = null, infoMessage = "Buchung wird gesendet …") }
            // Dieselbe requestId gilt für alle Wiederholungsversuche dieser Buchung.
            val requestId = UUID.randomUUID().toString()
            try {
                // Blank notes and an empty serial list are sent as null. quantity is in pieces, so
                // a carton quantity has already been multiplied by the factor.
                val request = MdeCorrectionCreateRequest(
                    direction     = s.direction.wire,
                    reason        = s.reason.wire,
                    note          = s.notes.takeIf { it.isNotBlank() },
                    lines         = listOf(
                        MdeCorrectionLineRequest(
                            barcode      = barcode,
                            // Menge in Stück (Gebinde × Faktor).
                            quantity     = pieces,
                            bestBefore   = s.bestBefore,
                            batchNumber  = s.batchNumber,
                            storageLocationCode = s.storageLocationCode,
                            serialNumbers = s.serialNumbers.takeIf { it.isNotEmpty() },
                        ),
                    ),
                    warehouseId   = warehouseRepository.getActiveWarehouseId(),
                    clientRequestId = requestId,
                )
                val response = createCorrectionWithRetry(request)
                val payload  = response.body()
                // Success needs an HTTP success and success = true in the payload; anything else,
                // including a response that stayed 502 to 504 after all retries, ends as a failed
                // result.
                if (response.isSuccessful && payload?.success == true) {
                    sounds.bookingComplete()
                    val direction = s.direction
                    val remainder = s.remainderToBook
                    val sku = article.articleNumber ?: barcode
                    // The new stock prefers the entry for this line's barcode, then the overall
                    // newStock, and at last the value already in the state.
                    val serverStock = payload.newStockByBarcode?.get(barcode) ?: payload.newStock
                    // An increase, or a decrease without an open remainder, ends the flow here.
                    if (s.isIncrease || remainder <= 0) {
                        _uiState.update {
                            it.copy(
                                booking = false, step = AdjustmentStep.COMPLETED,
                                infoMessage = null,
                                lastResultSuccess = true,
                                lastResultMessage = "Gebucht: ${direction.sign}$pieces · $sku",
                                lastNewStock = serverStock ?: it.newStock,
                            )
                        }
                    } else {
                        // Abgang mit Rest aus einer weiteren Charge: Artikel neu laden und
                        // für den Rest erneut in die Nachverfolgung wechseln.
                        val fresh = runCatching {
                            // Same lookup as performScan, with warehouseStock replacing stock; a
                            // failed reply, an exception or a missing article gives null.
                            val r = api.mdeLookupArticleByBarcode(barcode, warehouseRepository.getActiveWarehouseId())
                            val b = r.body()
                            if (r.isSuccessful && b?.success == true) {
                                val a = b.article
                                a?.warehouseStock?.let { a.copy(stock = it) } ?: a
                            } else null
                        }.getOrNull()
                        // The remainder is already in pieces, so packagingFactor becomes 1. Batch,
                        // date, location, serials and selectedBatchIndex are cleared so the user
                        // picks another batch for the rest.
                        if (fresh != null) {
                            _uiState.update {
                                it.copy(
                                    booking = false, step = AdjustmentStep.TRACKING,
                                    trackingPhase = firstTrackingPhase(fresh, isIncrease = false),
                                    article = fresh,
                                    quantityStr = remainder.toString(), quantity = remainder,
                                    packagingFactor = 1,
                                    quantityTouched = true,
                                    bestBefore = null, batchNumber = null, storageLocationCode = null,
                                    selectedBatchIndex = null, serialNumbers = emptyList(),
                                    remainderToBook = 0,
                                    lastResultSuccess = null, lastResultMessage = null,
                                    errorMessage = null,
                                    infoMessage = "$pieces gebucht — wähle die Charge für die restlichen $remainder Stück.",
                                )
                            }
                        } else {
                            // The booked part still counts as a success; the open remainder is
                            // only reported in the message.
                            _uiState.update {
                                it.copy(
                                    booking = false, step = AdjustmentStep.COMPLETED,
                                    infoMessage = null,
                                    lastResultSuccess = true,
                                    lastResultMessage = "$pieces gebucht · Rest ($remainder) offen — Artikel neu laden fehlgeschlagen, bitte separat buchen.",
                                    remainderToBook = 0,
                                )
                            }
                        }
                    }
                } else {
                    sounds.error()
                    // Same text order as in performScan; the flow ends at COMPLETED with a failed
                    // result.
                    val err = payload?.error ?: response.apiError().text ?: "HTTP ${response.code()}"
                    _uiState.update {
                        it.copy(booking = false, infoMessage = null, lastResultSuccess = false, lastResultMessage = err, step = AdjustmentStep.COMPLETED)
                    }
                }
            } catch (e: Exception) {
                sounds.error()
                _uiState.update {
                    it.copy(booking = false, infoMessage = null, lastResultSuccess = false, lastResultMessage = e.message ?: "Netzwerkfehler", step = AdjustmentStep.COMPLETED)
                }
            }
        }
    }

    /**
     * „Nächste buchen": setzt den Zustand vollständig zurück, behält nur die Richtung.
     */
    fun startNext() {
        val direction = _uiState.value.direction
        // Replacing the whole state also puts the location mode fields back to their defaults;
        // performScan requests the mode again after the next lookup if it is not known.
        _uiState.value = AdjustmentUiState(direction = direction)
    }

    /** Geht einen Schritt zurück; in der Nachverfolgung zuerst eine Phase. */
    fun goBackOneStep() {
        val current = _uiState.value
        // In tracking, going back first moves one phase; only from the first phase does the step
        // change.
        if (current.step == AdjustmentStep.TRACKING && previousTrackingPhase()) return
        _uiState.update { st ->
            when (st.step) {
                AdjustmentStep.SCAN      -> st
                // Back from the quantity drops the article and returns to scanning.
                AdjustmentStep.QUANTITY  -> st.copy(step = AdjustmentStep.SCAN, article = null, errorMessage = null)
                AdjustmentStep.TRACKING  -> st.copy(step = AdjustmentStep.QUANTITY, errorMessage = null)
                // Back from the location step goes to QUANTITY, not to the tracking phases, and
                // keeps the entered values.
                AdjustmentStep.LOCATION  -> st.copy(step = AdjustmentStep.QUANTITY, errorMessage = null)
                // Back from the result starts over like startNext.
                AdjustmentStep.COMPLETED -> AdjustmentUiState(
                    direction = st.direction,
                )
            }
        }
    }
}
