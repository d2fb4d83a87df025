package com.velnotix.wms.ui.packing

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velnotix.wms.data.WarehouseRepository
import de.velnotix.shared.wawi.WaWiApiService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class PackViewModel(
    private val api: WaWiApiService,
    private val warehouseRepository: WarehouseRepository,
) : ViewModel() {
    private val _uiState = MutableStateFlow(PackUiState())

    fun openOrder(orderId: String, takeover: Boolean) {
        // Shortfall reasons load independently and are not awaited here.
        loadShortfallReasons()
        viewModelScope.launch {
            // The previous error and lock are cleared first, so a retry never shows stale state.
            _uiState.update { it.copy(loading = true, error = null, lockedBy = null) }
            try {
                // takeover nur als true mitsenden, sonst weglassen.
                val itemsResp = api.getMdePackItems(
                    orderId, warehouseRepository.getActiveWarehouseId(), takeover.takeIf { it },
                )
                val itemsBody = itemsResp.body()
                // Both the HTTP status and the body's success flag must hold. A lock is checked
                // before the generic error, so a locked order shows the holder instead of an error
                // text.
                if (!itemsResp.isSuccessful || itemsBody?.success != true) {
                    val lock = itemsResp.lockedInfo()
                    if (lock != null) {
                        // The lock info is stamped with the requested orderId.
                        _uiState.update { it.copy(loading = false, lockedBy = lock.copy(orderId = orderId)) }
                        return@launch
                    }
                    _uiState.update { it.copy(loading = false, error = serverText(itemsResp, itemsBody?.error, "Positionen konnten nicht geladen werden")) }
                    return@launch
                }
                // A failed or throwing carrier request must not block packing. It yields an empty
                // list, and with no carriers, preselect stays null.
                val carrierResp = try { api.getMdePackCarriers() } catch (_: Exception) { null }
                val carriers = carrierResp?.takeIf { it.isSuccessful }?.body()?.takeIf { it.success }?.carriers ?: emptyList()

                // Versandart gegen die angezeigte Liste validieren.
                val knownMethods = itemsBody.shippingMethods
                // The server's method id is kept only if it appears in the shipping method list,
                // compared ignoring case. Otherwise it becomes null, so no method is used and the
                // ship mode falls back to suggestedShipMode.
                val shippingId = itemsBody.shippingMethodId
                    ?.takeIf { id -> knownMethods.any { it.id.equals(id, ignoreCase = true) } }
                val method = knownMethods.firstOrNull { it.id.equals(shippingId, ignoreCase = true) }
                val hint = method?.carrier ?: itemsBody.carrierHint
                // The hint must equal a carrier exactly, with case significant. The hint from the
                // chosen method takes precedence over carrierHint.
                val preselect = carriers.firstOrNull { it.carrier == hint }?.carrier
                val expected = itemsBody.expectedWeightKg
                val initialShipMode = when {
                    method != null -> if (method.carrierType == "freight") ShipMode.FREIGHT else ShipMode.PARCEL
                    itemsBody.suggestedShipMode == "freight" -> ShipMode.FREIGHT
                    else -> ShipMode.PARCEL
                }

                // Fertige Packstücke aus einem früheren Vorgang; ein offener Entwurf
                // wird als offener Karton fortgesetzt.
                val drafts = itemsBody.draftPackages.filter { !it.isOpen }
                // Only the first open draft is resumed. Open drafts are excluded from drafts, so
                // any further open ones appear in neither list.
                val resumed = itemsBody.draftPackages.firstOrNull { it.isOpen }
                // Im offenen Karton bereits gepackte Mengen je Artikel.
                val stockByArticle = resumed?.items.orEmpty().groupBy { it.articleId.lowercase() }
                    .mapValues { e -> e.value.sumOf { it.quantity } }
                // Mengen je Artikel in fertigen Packstücken.
                val shippedByArticle = packedQuantities(drafts)

                // Geführter Ablauf: erste noch offene Position.
                val guided = itemsBody.guidedPacking
                // Article ids are lowercased on both sides, so quantities match regardless of
                // case. An item with a null articleId finds no entry and starts at 0 in both
                // counts.
                val states = itemsBody.items.map {
                    val key = it.articleId?.lowercase()
                    PackItemState(it, fulfillmentPackedQty = shippedByArticle[key] ?: 0, packedQty = stockByArticle[key] ?: 0)
                }
                // firstOpen is -1 when guided packing is off or every position is done. startQty
                // then defaults to 1.
                val firstOpen = if (guided) states.indexOfFirst { !it.done } else -1
                // Startmenge der ersten offenen Position, sonst 1.
                val startQty = if (firstOpen >= 0) openQuantityOf(states[firstOpen]) else 1

                _uiState.update {
                    it.copy(
                        step = PackStep.PACKING,
                        loading = false, error = null, orderId = orderId,
                        orderNumber = itemsBody.orderNumber, recipient = itemsBody.recipient,
                        items = states,
                        isNonCollectable = itemsBody.nonCollectable,
                        exchangeCrates = itemsBody.crates,
                        exchangePlacedArticles = emptySet(),
                        exchangeReturnedArticles = emptySet(),
                        carriers = carriers, selectedCarrier = preselect,
                        shippingMethods = knownMethods,
                        selectedShippingMethodId = shippingId,
                        shippingMethodName = itemsBody.shippingMethodName,
                        packagingOptions = itemsBody.packagingOptions,
                        packagingLabels = itemsBody.packagingLabels,
                        artPackaging = vorgabeArt(method, itemsBody.packagingOptions),
                        mittelPackaging = vorgabeMittel(method, itemsBody.packagingOptions),
                        weightFullyRecorded = false,
                        actualWeightKg = if (expected > 0.0) formatKg(expected) else "",
                        expectedWeightKg = expected,
                        resumedCarton = null,
                        draftPackages = drafts,
                        currentWeight = resumed?.weightKg?.takeIf { w -> w > 0.0 }?.let { w -> formatKg(w) } ?: "",
                        shipMode = initialShipMode,
                        draftHint = when {
                            // With 2 finished drafts and 5 units open, this reads "Fortgesetzt: 2
                            // Packstück(e) fertig, 5 Stk. im offenen Karton".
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
                        scannedLocation = null,
                        quantityEntry = itemsBody.quantityEntry,
                        quantityPrefill = itemsBody.quantityPrefill,
                        confirmScan = itemsBody.confirmScan,
                        photoMode = itemsBody.photoMode,
                        photoSlots = itemsBody.photoSlots,
                        photoAllowExtra = itemsBody.photoAllowExtra,
                        photoMax = itemsBody.photoMax,
                        photosTaken = emptyList(),
                        guidedPacking = guided,
                        guidedIndex = firstOpen,
                        guidedPacked = startQty,
                        expirySelectionMode = itemsBody.expirySelectionMode,
                    )
                }
            } catch (e: Exception) {
                _uiState.update { it.copy(loading = false, error = e.message ?: "Netzwerkfehler") }
            }
        }
    }

}
