package com.velnotix.wms.ui.packing

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.velnotix.shared.wawi.MdePackMergeRequest
import de.velnotix.shared.wawi.MdePackNonCollectableGroupDto
import de.velnotix.shared.wawi.MdePackPackagingOptionDto
import de.velnotix.shared.wawi.MdePackShippingMethodDto
import de.velnotix.shared.wawi.WaWiApiService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// Package merge, step navigation, non-collectable and carrier selection handlers and the
// helpers that pick default packaging. Members used here but declared elsewhere in the class:
//   private fun <T> serverText(resp: Response<T>, bodyError: String?, fallback: String): String
//   private fun currentPackageWeightKg(s: PackUiState): Double
//   fun finishCurrentPackage(nextStep: PackStep)
//   private fun formatKg(kg: Double): String
class PackViewModel(
    private val api: WaWiApiService,
    private val _uiState: MutableStateFlow<PackUiState>,
) : ViewModel() {

    fun mergePackage(fromIndex: Int, targetIndex: Int) {
        val s = _uiState.value
        val orderId = s.orderId ?: return
        // A running request blocks a second merge. Without an order ID the call does nothing and
        // shows no message.
        if (s.busy) return
        viewModelScope.launch {
            // The merge selection is cleared before the request, so it ends whether the merge
            // succeeds or fails.
            _uiState.update { it.copy(loading = true, error = null, mergeFromIndex = null) }
            try {
                val resp = api.mergeMdePackPackage(
                    orderId,
                    fromIndex,
                    MdePackMergeRequest(targetIndex = targetIndex),
                )
                val body = resp.body()
                // Both the HTTP status and the body's success flag must hold. A missing body
                // counts as a failure.
                if (resp.isSuccessful && body?.success == true) {
                    _uiState.update {
                        it.copy(
                            loading = false,
                            info = "Packstück $fromIndex in Packstück $targetIndex überführt",
                            packages = body.packages,
                        )
                    }
                } else {
                    _uiState.update {
                        it.copy(
                            loading = false,
                            error = serverText(
                                resp,
                                body?.error,
                                "Packstücke konnten nicht zusammengeführt werden",
                            ),
                        )
                    }
                }
            } catch (e: Exception) {
                _uiState.update { it.copy(loading = false, error = e.message ?: "Netzwerkfehler") }
            }
        }
    }

    /** Wechselt in die Packstück-Übersicht. */
    fun showPackagesOverview() {
        _uiState.update {
            it.copy(
                step = PackStep.PACKAGES,
                error = null,
                info = null,
            )
        }
    }

    /** Neues Packstück beginnen und erneut scannen lassen. */
    fun startNextPackage() {
        _uiState.update {
            it.copy(
                step = PackStep.PACKING,
                error = null,
                info = null,
                scanInput = "",
            )
        }
    }

    /**
     * Wechselt zur Verpackungsauswahl; ein offenes Packstück wird vorher abgeschlossen.
     * Ein leeres Gewichtsfeld wird mit dem berechneten Gewicht vorbelegt.
     */
    fun proceedToPackaging() {
        val s = _uiState.value
        if (!s.allScanned) {
            _uiState.update { it.copy(error = "Noch nicht alle Artikel bearbeitet") }
            return
        }
        // Units still in the open package are booked first. finishCurrentPackage then moves on to
        // PACKAGING itself.
        if (s.currentPackageUnits > 0) {
            finishCurrentPackage(PackStep.PACKAGING)
        } else if (s.packages.isEmpty()) {
            // Nothing is open and nothing is booked, so the step does not change.
            _uiState.update { it.copy(error = "Kein Packstück erfasst") }
        } else {
            _uiState.update {
                it.copy(
                    step = PackStep.PACKAGING,
                    error = null,
                    info = null,
                    weightInput = if (it.weightInput.isBlank()) {
                        // The weight is prefilled only when the field is blank and the computed
                        // weight is above zero. A weight of 0.0 leaves the field blank.
                        currentPackageWeightKg(it).takeIf { kg -> kg > 0.0 }?.let { kg -> formatKg(kg) }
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
        val ids = group.positions.map { it.orderItemId }
        // The check runs inside update, so it sees the latest confirmations.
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
        // The step changes back, but the package list stays as it is.
        _uiState.update { it.copy(step = PackStep.PACKING, error = null, info = null) }
    }

    /** Von der Verpackungsauswahl zurück in die Packstück-Übersicht. */
    fun backToPackages() {
        _uiState.update {
            it.copy(
                step = PackStep.PACKAGES,
                error = null,
                info = null,
            )
        }
    }

    fun selectCarrier(carrier: String) {
        _uiState.update { it.copy(error = null, carrier = carrier) }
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
        // A blank carton ID is treated as having no default.
        val id = method?.defaultCartonTypeId?.takeIf { it.isNotBlank() } ?: return null
        // IDs are compared without regard to case.
        val dto = katalog.firstOrNull { it.id.equals(id, true) }
        // This returns the catalog's spelling of the ID, which may differ in case from the
        // shipping method's value. Null means the carton is not in the catalog.
        return dto?.id
    }

}
