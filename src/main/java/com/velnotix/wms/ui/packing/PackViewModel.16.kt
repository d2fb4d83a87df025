package com.velnotix.wms.ui.packing

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velnotix.wms.data.SoundFeedback
import com.velnotix.wms.data.db.PendingPackCompletion
import com.velnotix.wms.data.db.PendingPackCompletionDao
import com.velnotix.wms.work.PackCompletionWorker
import de.velnotix.shared.wawi.net.retryOnGatewayTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class PackViewModel(
    private val repository: ShopRepository,
    private val context: Context,
    private val sounds: SoundFeedback,
    private val pendingCompletions: PendingPackCompletionDao,
) : ViewModel() {

    private val _uiState = MutableStateFlow(PackUiState())

    /** Bestätigt die Sendung via MDE-Endpoint. */
    fun complete(partialConfirmed: Boolean) {
        val s = _uiState.value
        val orderId = s.orderId ?: return
        // busy becomes true only inside the launched coroutine, so this check blocks taps only
        // after that update has run.
        if (s.busy) return // Doppel-Tap-Schutz
        // A shipping method is required only when methods are offered. With an empty list the
        // request goes out without one.
        if (s.selectedShipMethodId.isNullOrBlank() && s.shipMethods.isNotEmpty()) {
            _uiState.update { it.copy(error = "Bitte Versandart wählen") }; return
        }
        // A blank or missing carrier falls back to "freight" or "manual", depending on the ship
        // mode.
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
        // Input that cannot be parsed gives a null weight. It is not treated as an error.
        val weightKg = s.weightInput.toDoubleOrNull()
        val multiPackage = s.packages.size > 1

        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    step = PackStep.SUBMITTING,
                    busy = true,
                    error = null,
                    infoMessage = null,
                )
            }
            // Eine ID für alle Versuche desselben Abschlusses.
            val requestId = java.util.UUID.randomUUID().toString()
            // With more than one package no photo refs are sent, so photoKey and photos are empty
            // as well.
            val fotoRefs = if (multiPackage) emptyList()
                else s.packagePhotos.mapNotNull { it.photoKey?.let { key -> it.slot to key } }

            // Abschluss vormerken, damit der Worker ihn bei einem Ausfall nachholen kann.
            // Vorbereitung ist best effort – der Abschluss selbst darf daran
            // nie scheitern.
            val abgesichert = runCatching {
                // The record is keyed by requestId, so the worker and this call both refer to the
                // same completion. If saving fails, abgesichert is false and no automatic retry
                // happens.
                pendingCompletions.insertIfNew(
                    PendingPackCompletion(
                        requestId = requestId,
                        deliveryId = orderId,
                        orderNumber = s.orderNumber,
                        carrier = carrier,
                        shipMode = s.shipMode.apiValue,
                        weightKg = if (multiPackage) null else weightKg,
                        photoKey = fotoRefs.firstOrNull()?.second,
                        photoRefsJson = fotoRefs.takeIf { it.isNotEmpty() }
                            ?.let { refs ->
                                JSONArray().apply {
                                    refs.forEach { (slot, key) ->
                                        put(JSONObject().put("key", key).put("slot", slot))
                                    }
                                }.toString()
                            },
                        confirmedNonCollectableJson = s.nonCollectable.takeIf { it.isNotEmpty() }
                            ?.let { JSONArray(s.confirmedNonCollectable.toList()).toString() },
                        partialConfirmed = partialConfirmed,
                        enqueuedAtMillis = System.currentTimeMillis(),
                    ),
                )
            }.isSuccess

            try {
                // Bei Gateway-Timeout wird der Aufruf wiederholt; jeder neue
                // Versuch erscheint als Info-Meldung.
                val resp = retryOnGatewayTimeout(
                    onRetry = { attempt, max ->
                        _uiState.update {
                            it.copy(infoMessage = "Server-Zeitüberschreitung – erneuter Versuch $attempt/$max …")
                        }
                    },
                    call = {
                        repository.requestComplete(
                            deliveryId = orderId,
                            carrier = carrier,
                            shipMode = s.shipMode.apiValue,
                            // Gewicht nur bei Einzelpaket; bei mehreren Paketen steckt
                            // es pro Paket in `packages[]`.
                            weightKg = if (multiPackage) null else weightKg,
                            trackingNumber = if (multiPackage) null else s.trackingMemo.takeIf { it.isNotBlank() },
                            photoKey = fotoRefs.firstOrNull()?.second,
                            confirmPartial = partialConfirmed,
                            confirmedNonCollectable = s.confirmedNonCollectable.toList(),
                            packages = s.packages.map { it.toRequest() },
                            photos = fotoRefs.map { (slot, key) -> LabelPhotoRef(key = key, slot = slot) },
                            requestId = requestId,
                        )
                    },
                )
                val body = resp.body()
                // Success needs all three: a 2xx response, a parsed body, and the body's own
                // success flag. A 2xx response with success false is handled as a failure.
                if (resp.isSuccessful && body != null && body.success) {
                    sounds.bookingComplete()
                    // Erfolg bestätigt – der vorgemerkte Abschluss wird nicht
                    // mehr gebraucht.
                    runCatching { pendingCompletions.delete(requestId) }
                    // Direkt nach erfolgreichem Abschluss alle Labels drucken;
                    // die Rückmeldung des Drucks erscheint als Info.
                    val printMessage = printAllLabels(body)
                    _uiState.update {
                        it.copy(
                            step = PackStep.DONE,
                            completeResult = body,
                            infoMessage = printMessage,
                            busy = false,
                        )
                    }
                } else {
                    sounds.error()
                    // Rohen Server-Text auswerten, z.B. auf
                    // {"error":"partial_confirm_required",...}.
                    val rohText = runCatching { resp.errorBody()?.string() }.getOrNull()
                    // A partial-confirmation request is recognised only by this substring in the
                    // raw error body. It sends the UI back to packing without an error message, so
                    // the user can confirm and tap again.
                    val rueckfrage = rohText?.takeIf { it.contains("partial_confirm_required") }
                    if (rueckfrage != null) {
                        _uiState.update {
                            it.copy(
                                step = PackStep.PACKAGING,
                                partialCheckMissing = parsePartialMissing(rueckfrage),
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
                    // The worker retries only when the response code is 502, 503, 504, 408 or 429
                    // and the pending record was saved. Any other failure, or a failed save, ends
                    // as a plain error.
                    if (serverAusfall && abgesichert) {
                        // Der Server hat den Abschluss vielleicht schon durchgeführt;
                        // der Worker holt den vorgemerkten Abschluss nach.
                        PackCompletionWorker.runOnce(context)
                        _uiState.update {
                            it.copy(
                                step = PackStep.SUBMITTING,
                                infoMessage = "Server antwortet gerade nicht — der Abschluss wird automatisch nachgeholt. Du kannst weiterarbeiten.",
                                error = null,
                                busy = false,
                            )
                        }
                        return@launch
                    }
                    // Vorgemerkten Abschluss nach Endfehler wieder freigeben;
                    // ein erneuter Tap erzeugt eine neue ID.
                    runCatching { pendingCompletions.delete(requestId) }
                    // This is the fallback when the server gives no readable message, for example
                    // "Sendung konnte nicht abgeschlossen werden (HTTP 400)".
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
                // The request may have reached the server before the connection dropped. If the
                // record was saved, the worker resends it with the same requestId, and the step
                // stays SUBMITTING instead of returning to packing.
                if (abgesichert) {
                    PackCompletionWorker.runOnce(context)
                    _uiState.update {
                        it.copy(
                            step = PackStep.SUBMITTING,
                            infoMessage = "Keine Verbindung — der Abschluss wird automatisch nachgeholt, sobald das Gerät wieder online ist.",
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

}
